/*
 * Ties each icon used across the app to a drawable resource id, so callers such as Action hold an
 * AppSymbol and read drawable when painting it. The constant names are the app's own vocabulary
 * and do not always match the resource name, so search by resource when tracing an icon.
 */
package com.brivarel.xxphotos.design

import com.brivarel.xxphotos.R

/**
 * App icons backed by the app's own Material Symbols vector drawables
 * (drawable/ms_*.xml).
 */
enum class AppSymbol(val drawable: Int) {
    ADD(R.drawable.ms_add),
    ARROW_BACK(R.drawable.ms_arrow_back),
    BOOKMARK(R.drawable.ms_bookmark),
    CHECK(R.drawable.ms_check),
    CHECK_CIRCLE(R.drawable.ms_check_circle),
    CHEVRON_RIGHT(R.drawable.ms_chevron_right),
    CLOSE(R.drawable.ms_close),
    /**
     * COLLECTIONS, MOVE and OPTIMIZE point at drawables named differently from the constant.
     */
    COLLECTIONS(R.drawable.ms_photo_library),
    DELETE(R.drawable.ms_delete),
    DRAG_INDICATOR(R.drawable.ms_drag_indicator),
    EDIT(R.drawable.ms_edit),
    FOLDER(R.drawable.ms_folder),
    IMAGE(R.drawable.ms_image),
    INFO(R.drawable.ms_info),
    MENU(R.drawable.ms_menu),
    MERGE(R.drawable.ms_merge),
    MORE_HORIZ(R.drawable.ms_more_horiz),
    MOVE(R.drawable.ms_drive_file_move),
    OPTIMIZE(R.drawable.ms_auto_awesome),
    PLAY_ARROW(R.drawable.ms_play_arrow),
    RADIO_UNCHECKED(R.drawable.ms_radio_button_unchecked),
    REFRESH(R.drawable.ms_refresh),
    SCHEDULE(R.drawable.ms_schedule),
    SETTINGS(R.drawable.ms_settings),
    SHARE(R.drawable.ms_share),
    STAR(R.drawable.ms_star),
    /**
     * The starred look comes from a second drawable, not from a flag or tint on STAR.
     */
    STAR_FILLED(R.drawable.ms_star_fill1),
    STORAGE(R.drawable.ms_storage),
    TUNE(R.drawable.ms_tune),
    VISIBILITY(R.drawable.ms_visibility),
    VISIBILITY_OFF(R.drawable.ms_visibility_off),
}
