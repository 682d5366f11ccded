/*
 * Names Android resources of this app by string and looks them up at run time through
 * Resources.getIdentifier. The constants hold the resource names, and a static block records in
 * resourceTypeMap which resource type many of them are. The getters resolve a name to an id in the
 * app's own package and then read the value. getResourceString falls back to its initial empty
 * value, while getResourceBoolean lets a missing name throw.
 */
package com.renratia.utils;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

public class ResourceUtil {


    /**
     * Each constant's value is the resource name passed to getIdentifier. Most values equal the
     * field name, but some use dots and some differ from it.
     */
    public static final String google_play_license_key = "google_play_license_key";
    public static final String is_system_app = "is_system_app";
    public static final String intro_video = "intro_video";
    public static final String adjust_app_token = "adjust_app_token";
    public static final String adjust_production_environment = "adjust_production_environment";
    public static final String mixpanel_app_name = "mixpanel_app_name";
    public static final String mixpanel_token = "mixpanel_token";

    public static final String build_for_amazon = "build_for_amazon";

    public static final String tb_webview = "tb_webview";
    public static final String tb_homebutton = "tb_homebutton";
    public static final String TocaGrowToolWebViewFullScreenTheme = "TocaGrowToolWebViewFullScreenTheme";

    public static final String downloader = "downloader";
    public static final String downloadingTextView = "downloadingTextView";
    public static final String downloadingProgress = "downloadingProgress";
    public static final String webview = "webview";

    /**
     * Dotted names such as this one are passed to getIdentifier exactly as written.
     */
    public static final String unlicensed_title = "unlicensed.title";
    public static final String unlicensed_message = "unlicensed.message";
    public static final String unlicensed_positive = "unlicensed.positive";
    public static final String unlicensed_negative = "unlicensed.negative";

    public static final String error_title = "error.title";
    public static final String error_neutral = "error.neutral";

    public static final String build_for_thales = "build_for_thales";
    public static final String build_for_ziosk = "build_for_ziosk";
    public static final String kindle_free_time_unlimited = "kindle_free_time_unlimited";

    public static final String more_apps_enabled = "more_apps_enabled";

    public static final String homebutton = "homebutton";
    public static final String backbutton = "backbutton";
    public static final String settings = "settings";
    public static final String promo_tile = "promo_tile";

    public static final String disable_crashlytics = "disable_crashlytics";
    public static final String minsdk = "minsdk";
    public static final String unity_54 = "unity_54";

    public static final String defaultswitch = "defaultswitch";
    public static final String defaultswitch_checkbox = "defaultswitch_checkbox";

    public static final String forparents = "forparents";
    public static final String loader_back = "loader_back";
    public static final String loader_middle = "loader_middle";
    public static final String loader_front = "loader_front";

    public static final String is_landscape_app = "is_landscape_app";
    public static final String uses_apk_expansion = "uses_apk_expansion";
    public static final String needs_sensitive_landscape_orientation = "needs_sensitive_landscape_orientation";

    /**
     * Has no entry in resourceTypeMap; ScreenOrientationManager reads it as a string resource.
     */
    public static final String screenorientation = "screenorientation";

    public static final String fade_in = "fade_in";
    public static final String fade_out = "fade_out";
    public static final String none = "none";

    public static final String activity_renratia_webview = "activity_renratia_webview";
    public static final String activity_renratia_native = "activity_renratia_native";
    public static final String activity_video_playback = "activity_video_playback";
    public static final String video = "video";
    public static final String activity_video_callback = "activity_video_callback";
    public static final String activity_texture_video = "activity_texture_video";

    public static final String video_playback_rootlayout = "video_playback_rootlayout";
    /**
     * Shares its value with video_playback_close below, so both constants resolve to the same
     * resource.
     */
    public static final String video_playback_closebutton = "video_playback_close";
    public static final String video_playback_closebutton_two = "video_playback_close_two";
    public static final String video_playback = "video_playback";
    public static final String video_playback_close = "video_playback_close";

    public static final String video_texture_surface = "video_texture_surface";
    public static final String video_texture_touchreceiver = "video_texture_touchreceiver";
    public static final String video_texture_close = "video_texture_close";

    public static final String toca_webview = "toca_webview";
    public static final String toca_promotile = "toca_promotile";
    public static final String video_input_receiver = "video_input_receiver";
    public static final String video_rootlayout = "video_rootlayout";
    public static final String native_player_container = "native_player_container";

    public static final String video_texture_container = "video_texture_container";

    /**
     * A name maps to one type only, so a second put for the same key replaces the first.
     */
    private static Map<String, DefType> resourceTypeMap = new HashMap<>();
    static {
        // Only some of the constants get an entry; names such as build_for_thales or the
        // video_texture ones have no recorded type.
        resourceTypeMap.put(google_play_license_key, DefType.string);
        resourceTypeMap.put(intro_video, DefType.string);
        resourceTypeMap.put(adjust_app_token, DefType.string);
        resourceTypeMap.put(adjust_production_environment, DefType.bool);
        resourceTypeMap.put(mixpanel_app_name, DefType.string);
        resourceTypeMap.put(mixpanel_token, DefType.string);
        resourceTypeMap.put(build_for_amazon, DefType.bool);
        resourceTypeMap.put(is_system_app, DefType.bool);
        resourceTypeMap.put(uses_apk_expansion, DefType.bool);
        resourceTypeMap.put(is_landscape_app, DefType.bool);
        resourceTypeMap.put(disable_crashlytics, DefType.bool);
        resourceTypeMap.put(kindle_free_time_unlimited, DefType.bool);
        resourceTypeMap.put(more_apps_enabled, DefType.bool);

        resourceTypeMap.put(fade_in, DefType.anim);
        resourceTypeMap.put(fade_out, DefType.anim);
        resourceTypeMap.put(none, DefType.anim);

        resourceTypeMap.put(downloader, DefType.layout);
        resourceTypeMap.put(activity_renratia_webview, DefType.layout);
        resourceTypeMap.put(defaultswitch, DefType.layout);
        resourceTypeMap.put(activity_video_callback, DefType.layout);
        resourceTypeMap.put(webview, DefType.layout);
        resourceTypeMap.put(promo_tile, DefType.layout);
        resourceTypeMap.put(activity_renratia_native, DefType.layout);

        resourceTypeMap.put(downloadingTextView, DefType.id);
        resourceTypeMap.put(downloadingProgress, DefType.id);
        resourceTypeMap.put(tb_webview, DefType.id);
        resourceTypeMap.put(tb_homebutton, DefType.id);
        // This is the second put for defaultswitch, so it replaces the layout entry made above and
        // the map holds id for this name.
        resourceTypeMap.put(defaultswitch, DefType.id);
        resourceTypeMap.put(defaultswitch_checkbox, DefType.id);
        resourceTypeMap.put(video, DefType.id);
        resourceTypeMap.put(toca_webview, DefType.id);
        resourceTypeMap.put(toca_promotile, DefType.id);
        resourceTypeMap.put(video_input_receiver, DefType.id);
        resourceTypeMap.put(native_player_container, DefType.id);

        resourceTypeMap.put(unlicensed_title, DefType.string);
        resourceTypeMap.put(unlicensed_message, DefType.string);
        resourceTypeMap.put(unlicensed_positive, DefType.string);
        resourceTypeMap.put(unlicensed_negative, DefType.string);

        resourceTypeMap.put(error_title, DefType.string);
        resourceTypeMap.put(error_neutral, DefType.string);

        resourceTypeMap.put(loader_back, DefType.drawable);
        resourceTypeMap.put(loader_middle, DefType.drawable);
        resourceTypeMap.put(loader_front, DefType.drawable);

        resourceTypeMap.put(forparents, DefType.drawable);
        resourceTypeMap.put(settings, DefType.drawable);
        resourceTypeMap.put(backbutton, DefType.drawable);
        resourceTypeMap.put(homebutton, DefType.drawable);

        resourceTypeMap.put(TocaGrowToolWebViewFullScreenTheme, DefType.style);
    }
    /**
     * The constant names are lower case, so toString() yields the exact type string getIdentifier
     * expects, such as "drawable" or "bool".
     */
    public enum DefType {
        integer,
        layout,
        anim,
        id,
        drawable,
        style,
        string,
        bool,
        assets,
        raw
    }


    /**
     * Upper-case set of eight of the DefType kinds; its names are not the lower-case type strings
     * that getIdentifier needs.
     */
    public enum ResourceType {
        STRING,
        BOOL,
        LAYOUT,
        INTEGER,
        ANIM,
        ID,
        DRAWABLE,
        STYLE
    }
    public static final void LogResourceUtil(Context c) {
    }

    /**
     * getIdentifier searches the context's own package and returns 0 when no resource of that name
     * and type exists. The result is boxed, so callers get 0 and never null.
     */
    public static Integer getResourceIdentifier(Context c, String name, DefType type) {
        return c.getResources().getIdentifier(name, type.toString(), c.getPackageName());
    }
    public static String getResourceString(Context c, String name) {
        String value = "";

        try{
            // A missing name gives id 0, and getString(0) throws Resources.NotFoundException. That
            // exception is caught, so the method returns the initial empty value.
            value = c.getResources().getString(c.getResources().getIdentifier(name, "string", c.getPackageName()));
        } catch(Resources.NotFoundException n) {}
        return value;
    }

    public static Boolean getResourceBoolean(Context c, String name) {
        // There is no fallback here: a missing name gives id 0, and getBoolean then throws
        // Resources.NotFoundException to the caller.
        int identifier = c.getResources().getIdentifier(name, "bool", c.getPackageName());
        return c.getResources().getBoolean(identifier);
    }

}
