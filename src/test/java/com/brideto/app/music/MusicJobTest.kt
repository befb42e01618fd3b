/*
 * Runs the music player end to end through MusicRun: play creates the Music folder, launches the
 * app, opens the Audio tab's Music folder, taps a song, and hosts the CustomMusicService the
 * screen starts and binds. Each test then acts as a user or the system would, through the playing
 * screen's buttons, the notification's actions, media buttons or broadcasts. It then checks the
 * service's player, the stored rows and queue, the notification and the screens and dialogs that
 * open.
 */
package com.brideto.app.music

import android.app.Notification
import android.content.Intent
import android.media.AudioManager
import android.media.audiofx.AudioEffect
import android.provider.MediaStore
import android.view.KeyEvent
import android.widget.CheckBox
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.brideto.app.AppRun
import com.brideto.app.R
import com.brideto.app.core.Loader
import com.brideto.app.core.SleepTimerDialog
import com.brideto.app.core.VionUtils
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.music.MusicRun.click
import com.brideto.app.music.MusicRun.now
import com.brideto.app.music.MusicRun.playing
import com.brideto.app.music.MusicRun.service
import com.brideto.app.tabMusic.MusicActivity
import com.brideto.app.tabPlaylists.PlaylistsActivity
import com.brideto.app.tabVideo.dialogs.PlaylistsDialogVideo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The music service and screens, each part run from the launcher on Music/alpha.mp3, beta.mp3, gamma.mp3 (10 min each). */
@RunWith(RobolectricTestRunner::class)
class MusicJobTest {
    @Test
    fun tapOnAudioRowQueuesTheFolderAndPlaysIt() {
        val browser = MusicRun.folder()
        AppRun.makeMedia("Music", "delta.mp3")
        Loader.scanLibrary(AppRun.app)
        AppRun.waitFor { AppRun.rows(browser.findViewById(R.id.recycler_view_folder_browser)!!).size == 4 }
        // delta.mp3 arrives through the rescan and is flagged new until it has been played.
        assertTrue(MusicRun.row("delta.mp3").isNew)
        // Position 1 is beta.mp3, and the whole folder, delta included, is queued in name order.
        val m = MusicRun.tapToPlay(browser, browser.findViewById(R.id.recycler_view_folder_browser)!!, 1)
        AppRun.waitFor { service.isPlaying.value == true && MusicRun.row("beta.mp3").timesPlayed == 1 }
        assertEquals(listOf("alpha.mp3", "beta.mp3", "delta.mp3", "gamma.mp3"), MusicRun.queue())
        assertEquals("beta.mp3", playing())
        // Index 0 of the playing screen's texts is the title and index 2 the length, 600,000 ms
        // shown as 10:00.
        assertEquals("beta.mp3" to "10:00", AppRun.texts(now(m)).let { it[0] to it[2] })
        val n = MusicRun.notification()!!
        assertEquals("beta.mp3", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Previous", "Pause", "Next", "Close"), n.actions.map { it.title })
        // Starting music must also have sent the broadcast that stops the video service.
        assertTrue(AppRun.broadcasts("com.mzplayer.app.ACTION_KILL_VIDEO_SERVICE") > 0)
        click(m, R.id.btn_next)
        // Next from beta goes to delta, its neighbour in the name-ordered queue, and playing delta
        // clears its new flag.
        MusicRun.waitPlaying("delta.mp3")
        AppRun.waitFor { !MusicRun.row("delta.mp3").isNew }
    }

    @Test
    fun queueTabOpensTheMusicScreenOnThePlayingSong() {
        MusicRun.play("gamma.mp3")
        MusicRun.tapBar(MusicRun.folders, 0)
        val m = MusicRun.open(MusicRun.folders)
        assertEquals("gamma.mp3", AppRun.texts(now(m))[0])
        // The Queue tab opens the music screen on its first page, the now-playing one, showing
        // gamma.
        assertEquals(0, m.findViewById<ViewPager>(R.id.view_pager_music)!!.currentItem)
    }

    @Test
    fun playPauseButtonTogglesThePlayerAndTheNotification() {
        val m = MusicRun.play()
        click(m, R.id.btn_toggle)
        // Pausing takes the service out of the foreground, and the notification's middle action
        // switches to Play.
        assertFalse(service.mediaPlayer!!.isPlaying)
        assertEquals("Play", MusicRun.notification()!!.actions[1].title)
        assertTrue(shadowOf(service).isForegroundStopped)
        click(m, R.id.btn_toggle)
        assertTrue(service.mediaPlayer!!.isPlaying)
        assertEquals("Pause", MusicRun.notification()!!.actions[1].title)
    }

    @Test
    fun previousAndNextMoveThroughTheQueue() {
        val m = MusicRun.play()
        click(m, R.id.btn_next)
        MusicRun.waitPlaying("gamma.mp3")
        assertTrue(service.mediaPlayer!!.isPlaying)
        // Two previous presses from gamma step back through beta to alpha.
        click(m, R.id.btn_previous)
        click(m, R.id.btn_previous)
        MusicRun.waitPlaying("alpha.mp3")
        assertEquals("alpha.mp3", AppRun.texts(now(m))[0])
    }

    @Test
    fun dragOnTheSeekBarSeeks() {
        val m = MusicRun.play()
        val bar = now(m).findViewById<SeekBar>(R.id.seekbar)!!
        // The bar's range is the song length in milliseconds.
        assertEquals(600_000, bar.max)
        // A user-made progress change to 120,000 ms seeks the player there; after settling, the
        // elapsed text reads 2 minutes.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 120_000, true)
        assertEquals(120_000, service.mediaPlayer!!.time)
        AppRun.settle()
        assertTrue(AppRun.texts(now(m))[1].startsWith("02:"))
    }

    @Test
    fun trackEndPlaysTheNextUnderTheDefaultRepeatAll() {
        // With no repeat mode stored in this test, the default decides: beta ends and the next
        // row, gamma, starts playing.
        MusicRun.play()
        MusicRun.toEnd()
        MusicRun.waitPlaying("gamma.mp3")
        AppRun.waitFor { service.mediaPlayer!!.isPlaying }
    }

    @Test
    fun repeatButtonCyclesOffShuffleOneAll() {
        val m = MusicRun.play()
        // Four presses step the stored mode through 4, 3, 2 and 1 with a matching icon, so the
        // fourth returns to all and the cycle wraps from 1 to 4.
        val icons = (1..4).map {
            click(m, R.id.btn_shuffle)
            VionUtils.getRepeat(m) to shadowOf(now(m).findViewById<android.widget.ImageView>(R.id.btn_shuffle)!!.drawable).createdFromResId
        }
        assertEquals(listOf(4 to R.drawable.ic_repeat_off, 3 to R.drawable.ic_shuffle, 2 to R.drawable.ic_repeat_one,
            1 to R.drawable.ic_repeat_all), icons)
    }

    @Test
    fun favouriteButtonTogglesTheRow() {
        val m = MusicRun.play()
        click(m, R.id.btn_favourite)
        // The favourite flag is written to the song's row, and the button then shows the filled
        // icon.
        AppRun.waitFor { MusicRun.row("beta.mp3").isFavourite }
        AppRun.settle()
        assertEquals(R.drawable.ic_favorite, shadowOf(now(m).findViewById<android.widget.ImageView>(R.id.btn_favourite)!!.drawable).createdFromResId)
        click(m, R.id.btn_favourite)
        AppRun.waitFor { !MusicRun.row("beta.mp3").isFavourite }
    }

    @Test
    fun infoShowsTheSongsProperties() {
        val m = MusicRun.play()
        click(m, R.id.btn_info)
        val texts = AppRun.texts(ShadowDialog.getLatestDialog().window!!.decorView)
        // The dialog lists label and value pairs, name first and then folder, and ends with the
        // length 10:00.
        assertEquals(listOf("Name", "beta.mp3", "Folder name", "Music"), texts.take(4))
        assertEquals("10:00", texts.last())
    }

    @Test
    fun equalizerOpensTheEffectPanel() {
        val m = MusicRun.play()
        click(m, R.id.btn_equalizer)
        // Opened with startActivityForResult and tagged with the music content type.
        val i = shadowOf(m).nextStartedActivityForResult.intent
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, i.action)
        assertEquals(AudioEffect.CONTENT_TYPE_MUSIC, i.getIntExtra(AudioEffect.EXTRA_CONTENT_TYPE, -1))
    }

    @Test
    fun timerButtonOpensTheSleepTimer() {
        val m = MusicRun.play()
        click(m, R.id.btn_timer)
        assertTrue(m.supportFragmentManager.fragments.any { it is SleepTimerDialog })
    }

    @Test
    fun shareSendsTheSongsContentUri() {
        // HostMediaStore answers id 7 to any query, so the shared Uri ends in /7.
        Robolectric.setupContentProvider(HostMediaStore::class.java, MediaStore.AUTHORITY)
        val m = MusicRun.play()
        click(m, R.id.btn_more)
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(R.id.item_share)) }
        // The started intent carries the send intent in its EXTRA_INTENT extra, as a chooser does.
        val send = shadowOf(m).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("audio/*", send.type)
        assertEquals("content://media/external/audio/media/7", send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString())
    }

    @Test
    fun addToPlaylistChecksTheSongIntoIt() {
        val m = MusicRun.play()
        // The playlist is created before the menu opens, so the dialog lists it as its only row.
        AppRun.io { MusicRun.dao.createPlaylist(ModelPlaylist(0, "Road")) }
        click(m, R.id.btn_more)
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(R.id.item_add_to_playlist)) }
        AppRun.settle()
        val dialog = m.supportFragmentManager.fragments.filterIsInstance<PlaylistsDialogVideo>().single()
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.recycler_view_properties)!!
        assertEquals(listOf("Road"), AppRun.rows(list).map { it[0] })
        // Checking the box must add a playlist item that points at beta.mp3's row id.
        list.getChildAt(0).findViewById<CheckBox>(R.id.checkbox)!!.performClick()
        AppRun.waitFor { AppRun.io { MusicRun.dao.getPlaylistItem() }.any { it.genericFileId == MusicRun.row("beta.mp3").id } }
    }

    @Test
    fun queuePageListsTheQueueAndPlaysATappedRow() {
        val m = MusicRun.play()
        click(m, R.id.btn_list)
        // The list button switches the pager to the queue page, which lists the songs in queue
        // order; tapping row 2 plays gamma, and back returns to page 0 instead of closing the
        // screen.
        assertEquals(1, m.findViewById<ViewPager>(R.id.view_pager_music)!!.currentItem)
        val list = MusicRun.queuePage(m)
        assertEquals(MusicRun.songs, AppRun.rows(list).map { it[0] })
        MusicRun.tapToPlay(m, list, 2)
        MusicRun.waitPlaying("gamma.mp3")
        AppRun.waitFor { service.mediaPlayer!!.isPlaying }
        m.onBackPressed()
        assertEquals(0, m.findViewById<ViewPager>(R.id.view_pager_music)!!.currentItem)
    }

    @Test
    fun emptyQueueOpensThePlaylists() {
        // launch clears the held service, so nothing is queued when the Queue tab opens the music
        // screen, and that screen sends the user on to the playlists.
        val home = MusicRun.launch()
        MusicRun.tapBar(home, 0)
        val m = MusicRun.open(home)
        assertEquals(PlaylistsActivity::class.java.name, shadowOf(m).nextStartedActivity.component!!.className)
    }

    @Test
    fun notificationActionsDriveThePlayer() {
        MusicRun.play()
        MusicRun.notification()!!.contentIntent.send()
        assertEquals(MusicActivity::class.java.name, shadowOf(AppRun.app).nextStartedActivity.component!!.className)
        MusicRun.action("Pause")
        assertFalse(service.mediaPlayer!!.isPlaying)
        MusicRun.action("Play")
        assertTrue(service.mediaPlayer!!.isPlaying)
        // Next and Previous move from beta to gamma and back.
        MusicRun.action("Next")
        MusicRun.waitPlaying("gamma.mp3")
        MusicRun.action("Previous")
        MusicRun.waitPlaying("beta.mp3")
        // Close stops the service by itself and removes notification id 1, the id
        // MusicRun.notification reads.
        MusicRun.action("Close")
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(null, MusicRun.notification())
    }

    @Test
    fun mediaButtonsToggleAndSkip() {
        MusicRun.play()
        // Each key is sent as a down and an up through the app's session.
        MusicRun.mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(service.mediaPlayer!!.isPlaying)
        MusicRun.mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT)
        MusicRun.waitPlaying("gamma.mp3")
        MusicRun.mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        MusicRun.waitPlaying("beta.mp3")
    }

    @Test
    fun headsetUnplugPauses() {
        MusicRun.play()
        // Audio becoming noisy, sent when a headset is unplugged, pauses the player and shows a
        // toast.
        AppRun.app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        AppRun.settle()
        assertFalse(service.mediaPlayer!!.isPlaying)
        assertEquals("Handset detached", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun killBroadcastsCloseTheServiceAndTheScreen() {
        val m = MusicRun.play()
        // The kill-music broadcast stops the service and finishes the open screen; a new screen
        // still finishes on the kill-application broadcast.
        AppRun.app.sendBroadcast(Intent("com.mzplayer.app.ACTION_KILL_MUSIC_SERVICE"))
        AppRun.settle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(m.isFinishing)
        val again = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
        AppRun.app.sendBroadcast(Intent("com.mzplayer.app.ACTION_KILL_APPLICATION"))
        AppRun.settle()
        assertTrue(again.isFinishing)
    }
}
