// Stand-in for what the kotlin-android-extensions plugin generated for layout activity_vlc_player:
// one property per view NetworkPlayerActivity uses, looked up on the activity by its id.
package kotlinx.android.synthetic.main.activity_vlc_player

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.brideto.app.R
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Each getter calls findViewById on every read and keeps nothing, whereas the plugin's generated
 * code stores found views in a per-activity cache.
 */
val Activity.toolbar get() = findViewById<Toolbar>(R.id.toolbar)
val Activity.video_layout get() = findViewById<VLCVideoLayout>(R.id.video_layout)
val Activity.controller get() = findViewById<View>(R.id.controller)
val Activity.btn_back get() = findViewById<View>(R.id.btn_back)
val Activity.btn_collapse get() = findViewById<View>(R.id.btn_collapse)
val Activity.btn_expand get() = findViewById<View>(R.id.btn_expand)
val Activity.btn_rotate get() = findViewById<View>(R.id.btn_rotate)
val Activity.btn_rotate_1 get() = findViewById<View>(R.id.btn_rotate_1)
val Activity.btn_pip get() = findViewById<ImageView>(R.id.btn_pip)
val Activity.btn_background_play get() = findViewById<View>(R.id.btn_background_play)
val Activity.btn_background_play_1 get() = findViewById<View>(R.id.btn_background_play_1)
val Activity.btn_set_timer get() = findViewById<View>(R.id.btn_set_timer)
val Activity.btn_speed get() = findViewById<View>(R.id.btn_speed)
val Activity.btn_shuffle get() = findViewById<ImageView>(R.id.btn_shuffle)
val Activity.btn_volume1 get() = findViewById<View>(R.id.btn_volume1)
val Activity.btn_mute get() = findViewById<View>(R.id.btn_mute)
val Activity.btn_mute_1 get() = findViewById<View>(R.id.btn_mute_1)
val Activity.btn_screenshot get() = findViewById<View>(R.id.btn_screenshot)
val Activity.btn_screenshot_1 get() = findViewById<View>(R.id.btn_screenshot_1)
val Activity.btn_brightness get() = findViewById<View>(R.id.btn_brightness)
val Activity.btn_night get() = findViewById<View>(R.id.btn_night)
val Activity.btn_ab_repeat get() = findViewById<View>(R.id.btn_ab_repeat)
val Activity.btn_favourite get() = findViewById<ImageView>(R.id.btn_favourite)
val Activity.tv_name get() = findViewById<TextView>(R.id.tv_name)
val Activity.btn_lock get() = findViewById<View>(R.id.btn_lock)
val Activity.btn_rw get() = findViewById<View>(R.id.btn_rw)
val Activity.btn_ff get() = findViewById<View>(R.id.btn_ff)
val Activity.btn_prev get() = findViewById<View>(R.id.btn_prev)
val Activity.btn_next get() = findViewById<View>(R.id.btn_next)
val Activity.btn_toggle get() = findViewById<ImageView>(R.id.btn_toggle)
val Activity.btn_crop get() = findViewById<ImageView>(R.id.btn_crop)
val Activity.btn_unlock get() = findViewById<View>(R.id.btn_unlock)
val Activity.seekbar_volume get() = findViewById<ProgressBar>(R.id.seekbar_volume)
val Activity.seekbar_brightness get() = findViewById<ProgressBar>(R.id.seekbar_brightness)
val Activity.layout_ab_repeat get() = findViewById<View>(R.id.layout_ab_repeat)
val Activity.tv_volume get() = findViewById<TextView>(R.id.tv_volume)
val Activity.tv_brightness get() = findViewById<TextView>(R.id.tv_brightness)
val Activity.tv_seeking get() = findViewById<TextView>(R.id.tv_seeking)
val Activity.exo_progress_placeholder get() = findViewById<SeekBar>(R.id.exo_progress_placeholder)
val Activity.exo_position get() = findViewById<TextView>(R.id.exo_position)
val Activity.exo_duration get() = findViewById<TextView>(R.id.exo_duration)
val Activity.collapsed_container get() = findViewById<View>(R.id.collapsed_container)
val Activity.expanded_container get() = findViewById<View>(R.id.expanded_container)
