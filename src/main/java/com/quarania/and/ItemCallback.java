/*
 * Callbacks a list owner implements to receive per-row text and check updates, command enablement
 * globally or per item, activity changes and refresh requests.
 */
package com.quarania.and;

public interface ItemCallback {

    void setItemText(int row, String text);

    void setItemChecked(int item, boolean checked);

    void setKeyEnabled(String command, boolean enabled);

    void setKeyEnabledAt(String command, boolean enabled, int item);

    void setActive(boolean active);

    void refresh();

}
