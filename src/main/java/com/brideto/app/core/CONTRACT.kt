package com.brideto.app.core

/**
 * Shared action strings, preference keys and integer codes. Values are matched by equality, so
 * changing one breaks intents or stored settings that use the old value.
 */
object CONTRACT {
    /**
     * Action strings must stay unique, since receivers tell broadcasts apart only by the exact
     * string.
     */
    const val ACTION_PLAY_MUSIC = "com.mzplayer.app.ACTION_PLAY_MUSIC"

    const val ACTION_PAUSE_MUSIC = "com.mzplayer.app.ACTION_PAUSE_MUSIC"

    const val ACTION_NEXT_MUSIC = "com.mzplayer.app.ACTION_NEXT_MUSIC"

    const val ACTION_PREVIOUS_MUSIC = "com.mzplayer.app.ACTION_PREVIOUS_MUSIC"

    const val ACTION_TOGGLE_MUSIC = "com.mzplayer.app.ACTION_TOGGLE_MUSIC"

    const val ACTION_SHOW_MUSIC_QUEUE = "com.mzplayer.app.ACTION_SHOW_MUSIC_QUEUE"

    const val ACTION_SHOW_NOW_PLAYING_MUSIC = "com.mzplayer.app.ACTION_SHOW_NOW_PLAYING_MUSIC"

    const val ACTION_STOP_BACKGROUND_PLAYING = "com.mzplayer.app.ACTION_STOP_BACKGROUND_PLAYING"

    const val ACTION_PLAY_VIDEO = "com.mzplayer.app.ACTION_PLAY_VIDEO"

    const val ACTION_PAUSE_VIDEO = "com.mzplayer.app.ACTION_PAUSE_VIDEO"

    const val ACTION_PLAY_NETWORK_VIDEO = "com.mzplayer.app.ACTION_PLAY_NETWORK_VIDEO"

    const val ACTION_PAUSE_NETWORK_VIDEO = "com.mzplayer.app.ACTION_PAUSE_NETWORK_VIDEO"

    const val ACTION_TOGGLE_VIDEO = "com.mzplayer.app.ACTION_TOGGLE_VIDEO"

    const val ACTION_NEXT_VIDEO = "com.mzplayer.app.ACTION_NEXT_VIDEO"

    const val ACTION_PREVIOUS_VIDEO = "com.mzplayer.app.ACTION_PREVIOUS_VIDEO"

    const val ACTION_TOGGLE_NETWORK_VIDEO = "com.mzplayer.app.ACTION_TOGGLE_NETWORK_VIDEO"

    const val ACTION_KILL_MUSIC_SERVICE = "com.mzplayer.app.ACTION_KILL_MUSIC_SERVICE"

    const val ACTION_KILL_VIDEO_SERVICE = "com.mzplayer.app.ACTION_KILL_VIDEO_SERVICE"

    const val ACTION_KILL_NETWORK_SERVICE = "com.mzplayer.app.ACTION_KILL_NETWORK_SERVICE"

    const val ACTION_KILL_APPLICATION = "com.mzplayer.app.ACTION_KILL_APPLICATION"

    const val ACTION_SEEK_FORWARD = "com.mzplayer.app.ACTION_SEEK_FORWARD"

    const val ACTION_SEEK_BACKWARD = "com.mzplayer.app.ACTION_SEEK_BACKWARD"

    const val ACTION_DOUBLE_TAP_SEEK_FORWARD = "com.mzplayer.app.ACTION_DOUBLE_TAP_SEEK_FORWARD"

    const val ACTION_DOUBLE_TAP_SEEK_BACKWARD = "com.mzplayer.app.ACTION_DOUBLE_TAP_SEEK_BACKWARD"

    const val ACTION_REOPEN = "com.mzplayer.app.ACTION_REOPEN"

    const val ACTION_SHOW_BROWSE_TAB = "com.mzplayer.app.ACTION_SHOW_BROWSE_TAB"

    const val ACTION_VOLUME_DOWN = "com.mzplayer.app.ACTION_VOLUME_DOWN"

    /**
     * Broadcast that makes [BaseFragment]s refresh their list.
     */
    const val ACTION_REFRESH_LIST = "com.mzplayer.app.ACTION_REFRESH_LIST"

    /**
     * Broadcast that makes [BaseFragment]s refresh their list.
     */
    const val ACTION_RESORT = "com.mzplayer.app.ACTION_RESORT"

    const val ACTION_LIBRARY_SCAN_STARTED = "com.mzplayer.app.ACTION_LIBRARY_SCAN_STARTED"

    /**
     * Broadcast that makes [BaseFragment]s refresh their list.
     */
    const val ACTION_LIBRARY_SCAN_COMPLETED = "com.mzplayer.app.ACTION_LIBRARY_SCAN_COMPLETED"

    const val ACTION_PLAY_VIDEO_FROM_ADAPTER = "com.mzplayer.app.ACTION_PLAY_VIDEO_FROM_ADAPTER"

    /**
     * Unlike the other actions this value has no package prefix.
     */
    const val ACTION_ONLY_NOTIFY_DATASET_CHANGED = "notify"

    /**
     * Generic type video
     */
    const val GENERIC_TYPE_VIDEO = "video"

    /**
     * Generic type audio
     */
    const val GENERIC_TYPE_AUDIO = "audio"

    /**
     * Generic type image
     */
    const val GENERIC_TYPE_IMAGE = "image"

    /**
     * option type key
     */
    const val OPTION_TYPE_KEY = "option_type"
    /**
     * Same value as GENERIC_FILE_TYPE, so both names address one key.
     */
    const val OPTION_GENERIC_TYPE = "type"
    const val OPTION_TITLE_KEY = "title"

    /**
     * Generic Option Values
     */
    const val OPTION_ALL = 1
    const val OPTION_FAVOURITE = 2
    const val OPTION_RECENTLY_ADDED = 3
    const val OPTION_MOST_PLAYED = 4
    const val OPTION_NOT_PLAYED = 5

    /**
     * These keys are short digit strings and must stay distinct from each other.
     */
    const val FOLDER_NAME_KEY = "3"

    const val NAME_KEY = "2"

    /**
     * key for saving the state of a media's path i.e. /mnt/sadcard
     */
    const val PATH_KEY = "4"

    /**
     * key for saving the state of a media i.e. played or not played
     */
    const val IS_PLAYING_KEY = "1"

    const val PLAYLIST_ID_KEY = "pId"

    /**
     * background image key
     */
    const val BG_KEY = "background"

    /**
     * background image key select request
     */
    const val BG_FROM_GALLERY = 2
    /**
     * Must differ from BG_FROM_GALLERY so the two background sources can be told apart.
     */
    const val BG_FROM_ADMIN = 1

    /**
     * key for storing homepage value in shared prefs
     */
    const val HOMEPAGE_KEY = "homepage"

    /**
     * homepage option for homepage key
     */
    const val HOMEPAGE_VIDEOS = 1
    const val HOMEPAGE_MUSIC = 2
    /**
     * The homepage values skip 3 and 4, so a stored homepage value is 1, 2 or 5.
     */
    const val HOMEPAGE_TOONS = 5

    /**
     * key for storing autoscan value in shared prefs
     */
    const val AUTOSCAN_KEY = "autoscan"

    /**
     * Request code for a specific app update.
     */
    val APP_UPDATE_REQUEST = 545

    /**
     * Used to check external storage write permission for this app.
     */
    const val EXTERNAL_STORAGE_WRITE_PERMISSION_REQUEST = 43

    /**
     * Request code used when changing the app theme.
     */
    const val THEME_CHANGE_REQUEST = 44

    /**
     * Used to save theme in sharedprefs at this key. the value will be an integer.
     */
    const val THEME_KEY = "key_theme"

    const val SORT_STYLE_KEY = "sort_style"

    const val SORT_STYLE_ASCENDING = 1
    const val SORT_STYLE_DESCENDING = 2

    /**
     * Theme numbers are stored as integers under THEME_KEY, so they must not change; names are not
     * in numeric order, with GREEN at 3 and PURPLE at 4.
     */
    const val THEME_SYSTEM = 1
    const val THEME_MAGENTA = 2
    const val THEME_PURPLE = 4
    const val THEME_GREEN = 3
    const val THEME_SEA = 5

    /**
     * Videos parse key
     */
    const val VIDEOS_STORAGE_KEY = "Videos_Key"

    /**
     * Audios parse key
     */
    const val AUDIOS_STORAGE_KEY = "Audios_Key"

    /**
     * generic key to save the values of bg-play.
     */
    const val BACKGROUND_PLAY = "bg"

    /**
     * generic key to save the value of brightness.
     */
    const val BRIGHTNESS_KEY = "bright"

    /**
     * generic key to save the values of WHEN READY.
     */
    const val PLAYER_PLAYWHENREADY = "pwr"

    /**
     * generic key to save the values of POSITION.
     */
    const val PLAYER_POSITION = "position"

    /**
     * key to save the value of grid column span.
     */
    const val GRID_COLUMN_SPAN_KEY = "col_span"

    /**
     * [String] value determining which layout type to use for a recyclerview.
     */
    const val LIST_TYPE_KEY = "list_type"

    /**
     * shared preferences to record private records
     */
    const val SHARED_PREFS_FOR_STORAGE = "Files_Records"

    /**
     * Private folder for videos
     */
    const val PRIVATE_FOLDER_VIDS = "Pri_vid"

    /**
     * Private folder for music
     */
    const val PRIVATE_FOLDER_AUDIO = "Pri_aud"

    /**
     * Private folder for images
     */
    const val PRIVATE_FOLDER_IMAGE = "Pri_Img"

    /**
     * private content types
     */
    const val PRIVATE_TYPE_KEY = "private_type"

    /**
     * Spaced by ten so each private type keeps its own code.
     */
    const val PRIVATE_TYPE_VIDS = 70
    const val PRIVATE_TYPE_IMGS = 80
    const val PRIVATE_TYPE_AUDS = 90


    /**
     * sort type for recyclerviews and others
     */
    const val SORT_KEY = "sort"

    /**
     * repeat mode type for recyclerviews and others
     */
    const val REPEAT_MODE_KEY = "repeatmode"

    /**
     * Stored under REPEAT_MODE_KEY; keep the numbers fixed even though the names are not in
     * numeric order.
     */
    const val REPEAT_MODE_ONE = 2
    const val REPEAT_MODE_ALL = 1
    const val REPEAT_MODE_SHUFFLE = 3
    const val REPEAT_MODE_NONE = 4


    /**
     * Sort codes are compared with the value under SORT_KEY and must stay distinct.
     */
    const val SORT_BY_DATE = 1

    const val SORT_BY_NAME = 2
    const val SORT_BY_SIZE = 3
    const val SORT_BY_LENGTH = 4

    private const val REQUEST_CODE = 11


    const val FOLDER_NAME = "Folder_Name"


    const val FOLDER_PATH = "Folder_Path"

    /**
     * Mutable and shared by the whole process, so a change here is seen by every reader.
     */
    var SPAN_COUNT = 3

    /**
     * Key for playlist name.
     */
    val EXTRA_PLAYLIST_NAME = "playlist_name"

    const val GENERIC_FILE_TYPE = "type"
    /**
     * RecyclerView view types; content and ad rows need different values.
     */
    const val VIEW_TYPE_CONTENT = 1
    const val VIEW_TYPE_AD = 2
    const val USERS_COLLECTION = "users"
    const val KEY_FINGERPRINT_LOGIN = "finger"
    const val KEY_PASSCODE = "code"
    const val KEY_IS_LIST_VIEW = "islist"
    /**
     * The music and video focus types must differ.
     */
    const val FOCUS_TYPE_MUSIC = 1
    const val FOCUS_TYPE_VIDEO = 2
}
