package com.mux.stats.sdk;

public final class R {

    public static final class attr {

        public static final int ad_marker_color = 0x7f01014c;
        public static final int ad_marker_width = 0x7f010144;
        public static final int bar_height = 0x7f010142;
        public static final int buffered_color = 0x7f01014a;
        public static final int controller_layout_id = 0x7f010002;
        public static final int default_artwork = 0x7f010259;
        public static final int fastforward_increment = 0x7f010004;
        public static final int hide_on_touch = 0x7f01025b;
        public static final int played_color = 0x7f010148;
        public static final int player_layout_id = 0x7f01002e;
        public static final int resize_mode = 0x7f01002f;
        public static final int rewind_increment = 0x7f010030;
        public static final int scrubber_color = 0x7f010149;
        public static final int scrubber_disabled_size = 0x7f010146;
        public static final int scrubber_dragged_size = 0x7f010147;
        public static final int scrubber_enabled_size = 0x7f010145;
        public static final int show_timeout = 0x7f010031;
        public static final int surface_type = 0x7f010032;
        public static final int touch_target_height = 0x7f010143;
        public static final int unplayed_color = 0x7f01014b;
        public static final int use_artwork = 0x7f010258;
        public static final int use_controller = 0x7f01025a;
    }

    public static final class color {

        public static final int exo_edit_mode_background_color = 0x7f100089;
    }

    public static final class dimen {

        public static final int exo_media_button_height = 0x7f0c00dd;
        public static final int exo_media_button_width = 0x7f0c00de;
    }

    public static final class drawable {

        public static final int exo_controls_fastforward = 0x7f020104;
        public static final int exo_controls_next = 0x7f020105;
        public static final int exo_controls_pause = 0x7f020106;
        public static final int exo_controls_play = 0x7f020107;
        public static final int exo_controls_previous = 0x7f020108;
        public static final int exo_controls_rewind = 0x7f020109;
        public static final int exo_edit_mode_logo = 0x7f02010a;
    }

    public static final class id {

        public static final int exo_artwork = 0x7f130016;
        public static final int exo_content_frame = 0x7f130017;
        public static final int exo_controller_placeholder = 0x7f130018;
        public static final int exo_duration = 0x7f130019;
        public static final int exo_ffwd = 0x7f13001a;
        public static final int exo_next = 0x7f13001b;
        public static final int exo_overlay = 0x7f13001c;
        public static final int exo_pause = 0x7f13001d;
        public static final int exo_play = 0x7f13001e;
        public static final int exo_position = 0x7f13001f;
        public static final int exo_prev = 0x7f130020;
        public static final int exo_progress = 0x7f130021;
        public static final int exo_rew = 0x7f130022;
        public static final int exo_shutter = 0x7f130023;
        public static final int exo_subtitles = 0x7f130024;
        public static final int fill = 0x7f130047;
        public static final int fit = 0x7f130048;
        public static final int fixed_height = 0x7f130049;
        public static final int fixed_width = 0x7f13004a;
        public static final int none = 0x7f13004b;
        public static final int surface_view = 0x7f13004c;
        public static final int texture_view = 0x7f13004d;
    }

    public static final class layout {

        public static final int exo_playback_control_view = 0x7f040081;
        public static final int exo_simple_player_view = 0x7f040082;
    }

    public static final class string {

        public static final int app_name = 0x7f0b00e5;
        public static final int exo_controls_fastforward_description = 0x7f0b006a;
        public static final int exo_controls_next_description = 0x7f0b006b;
        public static final int exo_controls_pause_description = 0x7f0b006c;
        public static final int exo_controls_play_description = 0x7f0b006d;
        public static final int exo_controls_previous_description = 0x7f0b006e;
        public static final int exo_controls_rewind_description = 0x7f0b006f;
        public static final int exo_controls_stop_description = 0x7f0b0070;
    }

    public static final class style {

        public static final int ExoMediaButton = 0x7f0d0022;
        public static final int ExoMediaButton_FastForward = 0x7f0d01c3;
        public static final int ExoMediaButton_Next = 0x7f0d01c4;
        public static final int ExoMediaButton_Pause = 0x7f0d01c5;
        public static final int ExoMediaButton_Play = 0x7f0d01c6;
        public static final int ExoMediaButton_Previous = 0x7f0d01c7;
        public static final int ExoMediaButton_Rewind = 0x7f0d01c8;
    }

    public static final class styleable {

        public static final int[] AspectRatioFrameLayout = { 0x7f01002f };
        public static final int AspectRatioFrameLayout_resize_mode = 0;
        public static final int[] DefaultTimeBar = {
                0x7f010142, 0x7f010143, 0x7f010144, 0x7f010145, 0x7f010146, 0x7f010147,
                0x7f010148, 0x7f010149, 0x7f01014a, 0x7f01014b, 0x7f01014c
        };
        public static final int DefaultTimeBar_ad_marker_color = 10;
        public static final int DefaultTimeBar_ad_marker_width = 2;
        public static final int DefaultTimeBar_bar_height = 0;
        public static final int DefaultTimeBar_buffered_color = 8;
        public static final int DefaultTimeBar_played_color = 6;
        public static final int DefaultTimeBar_scrubber_color = 7;
        public static final int DefaultTimeBar_scrubber_disabled_size = 4;
        public static final int DefaultTimeBar_scrubber_dragged_size = 5;
        public static final int DefaultTimeBar_scrubber_enabled_size = 3;
        public static final int DefaultTimeBar_touch_target_height = 1;
        public static final int DefaultTimeBar_unplayed_color = 9;
        public static final int[] PlaybackControlView = {
                0x7f010002, 0x7f010004, 0x7f010030, 0x7f010031
        };
        public static final int PlaybackControlView_controller_layout_id = 0;
        public static final int PlaybackControlView_fastforward_increment = 1;
        public static final int PlaybackControlView_rewind_increment = 2;
        public static final int PlaybackControlView_show_timeout = 3;
        public static final int[] SimpleExoPlayerView = {
                0x7f010002, 0x7f010004, 0x7f01002e, 0x7f01002f, 0x7f010030, 0x7f010031,
                0x7f010032, 0x7f010258, 0x7f010259, 0x7f01025a, 0x7f01025b
        };
        public static final int SimpleExoPlayerView_controller_layout_id = 0;
        public static final int SimpleExoPlayerView_default_artwork = 8;
        public static final int SimpleExoPlayerView_fastforward_increment = 1;
        public static final int SimpleExoPlayerView_hide_on_touch = 10;
        public static final int SimpleExoPlayerView_player_layout_id = 2;
        public static final int SimpleExoPlayerView_resize_mode = 3;
        public static final int SimpleExoPlayerView_rewind_increment = 4;
        public static final int SimpleExoPlayerView_show_timeout = 5;
        public static final int SimpleExoPlayerView_surface_type = 6;
        public static final int SimpleExoPlayerView_use_artwork = 7;
        public static final int SimpleExoPlayerView_use_controller = 9;
    }
}
