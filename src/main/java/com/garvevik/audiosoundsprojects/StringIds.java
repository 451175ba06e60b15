/*
 * Aliases the string resources the app reads: the ad-free flag, the sound file extension, the
 * default title, the download base URL, folder and messages, the favourite and repeat toasts, the
 * dialog and menu titles, and the similar-apps JSON URL. Two names differ from their resources:
 * defaultTitle points at app_name and messageDialogTitle at Remove_ads.
 */
package com.garvevik.audiosoundsprojects;

final class StringIds {
    static final int adFreeFlag = R.string.ad_free;
    static final int soundFileExtension = R.string.sound_file_extension;
    static final int defaultTitle = R.string.app_name;
    static final int downloadBaseUrl = R.string.download_base_url;
    static final int downloadFolder = R.string.download_folder;
    static final int downloadDescription = R.string.download_description;
    static final int downloadCompleteMessage = R.string.download_complete;
    static final int favoriteAddedMessage = R.string.favorite_added;
    static final int favoriteRemovedMessage = R.string.favorite_removed;
    static final int favoritesLimitMessage = R.string.favorites_limit;
    static final int favoriteSubtitle = R.string.favorite_subtitle;
    static final int messageDialogTitle = R.string.Remove_ads;
    static final int premiumMenuTitle = R.string.premium_menu_title;
    static final int repeatOnMessage = R.string.repeat_on;
    static final int repeatOffMessage = R.string.repeat_off;
    static final int similarAppsJsonUrl = R.string.similar_apps_json_url;
}
