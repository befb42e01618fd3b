/*
 * Fragment for one media kind, chosen by the generic type argument, that shows five built-in
 * options above the user's playlists. onCreate reads the arguments set by newInstance, and
 * onViewCreated uses that type to label the options, build the VideoPlaylistsAdapter and fill the
 * intents from getIntent. Clicking an option starts OptionBrowserActivity with the matching
 * CONTRACT option type. The playlist list follows the DAO's playlists LiveData for as long as the
 * view exists, and a button opens the create-playlist dialog.
 */
package com.brideto.app.tabPlaylists

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import com.brideto.app.core.BaseFragment
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.core.models.PlayListOption
import com.brideto.app.interfaces.OptionChosenCallback

class PlaylistOptionsFragment : BaseFragment() {

    /**
     * Set from ARG_PARAM1 in onCreate and null if the fragment has no arguments; adapters then get
     * an empty string instead.
     */
    private var genericFileType: String? = null
    private var param2: String? = null
    var musicPlaylistsAdapter: VideoPlaylistsAdapter? = null
    lateinit var rvBuiltinOptions: RecyclerView
    lateinit var rvPlaylistsMusic: RecyclerView
    lateinit var btnCreatePlaylist: View
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rvBuiltinOptions = view.findViewById(R.id.rv_builtin_options)
        btnCreatePlaylist = view.findViewById(R.id.btn_create_playlist)
        rvPlaylistsMusic = view.findViewById(R.id.rv_playlists_music)

        // Null when the fragment has no context; the playlists observer below can create it later.
        musicPlaylistsAdapter = context?.let { VideoPlaylistsAdapter(it, genericFileType?:"") }
        rvPlaylistsMusic.adapter = musicPlaylistsAdapter

        val optionList = ArrayList<PlayListOption>()
        // Any type other than the video constant, including null, is labelled as audios.
        val name = if(genericFileType.equals(CONTRACT.GENERIC_TYPE_VIDEO)) "videos" else "audios"
        // OptionsAdapter picks a callback by row position, so the order of these five entries must
        // match its position mapping; adding or reordering options means changing both.
        optionList.add(PlayListOption("All $name", R.drawable.ic_all_songs))
        optionList.add(PlayListOption("Favourites $name", R.drawable.ic_favorite))
        optionList.add(PlayListOption("Recently added $name", R.drawable.ic_recently_added))
        optionList.add(PlayListOption("Most played $name", R.drawable.ic_most_played))
        optionList.add(PlayListOption("Not played $name", R.drawable.ic_not_played))
        val optionsAdapter = OptionsAdapter(requireContext(),
        object :OptionChosenCallback{
            override fun onAllClick() {
                context?.startActivity(getIntent(CONTRACT.OPTION_ALL,"All"))
            }

            override fun onFavouriteClick() {
                context?.startActivity(getIntent(CONTRACT.OPTION_FAVOURITE,"Favourite"))
            }

            override fun onRecentlyAddedClick() {
                context?.startActivity(getIntent(CONTRACT.OPTION_RECENTLY_ADDED,"Recently added"))
            }

            override fun onMostPlayedClick() {
                context?.startActivity(getIntent(CONTRACT.OPTION_MOST_PLAYED,"Most played"))
            }

            override fun onNeverPlayedClick() {
                context?.startActivity(getIntent(CONTRACT.OPTION_NOT_PLAYED,"Not played"))
            }
        })
        optionsAdapter.changeList(optionList)
        rvBuiltinOptions.adapter = optionsAdapter
        btnCreatePlaylist.setOnClickListener {
            VionUtils.showCreateVideoPlaylistDialog(context)
        }

        context?.let {
            try {
                // Observed with viewLifecycleOwner, so the observer is removed when the view is
                // destroyed and a fresh one is added when the view is recreated.
                VionDatabase.getInstance(it).DAO.playlists?.observe(viewLifecycleOwner) { list: List<ModelPlaylist?>? ->
                    if (musicPlaylistsAdapter == null && context != null) {
                        musicPlaylistsAdapter = VideoPlaylistsAdapter(requireContext(), genericFileType ?: "")
                    }
                    if (musicPlaylistsAdapter != null) musicPlaylistsAdapter!!.changeList(
                        list as java.util.ArrayList<ModelPlaylist>
                    )
                }
            }catch (e:Exception){ }
            val container = view.findViewById<LinearLayout>(R.id.container)
        }
    }


    /**
     * Builds the intent read by OptionBrowserActivity.onCreate. It carries a title, the generic
     * type used as the query filter, and the option type that selects the DAO query. The title is
     * the prefix, a space, the type and a trailing s, so prefix "Favourite" with type T gives
     * "Favourite Ts".
     */
    fun getIntent(optionType: Int, titlePrefix: String): Intent {
        val intent = Intent(context, OptionBrowserActivity::class.java)
        intent.putExtra(CONTRACT.OPTION_TITLE_KEY, "$titlePrefix ${genericFileType}s")
        intent.putExtra(CONTRACT.OPTION_GENERIC_TYPE, genericFileType)
        intent.putExtra(CONTRACT.OPTION_TYPE_KEY, optionType)
        return intent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs before onViewCreated, so genericFileType is already set when the view code
        // reads it.
        arguments?.let {
            genericFileType = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }


    override fun getLayout(): Int = R.layout.fragment_music_options

    companion object {

        const val ARG_PARAM1 = "param1"
        const val ARG_PARAM2 = "param2"

        @JvmStatic
        fun newInstance(genericFileType: String, param2: String) =
            PlaylistOptionsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, genericFileType)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
