/*
 * Callbacks through which widgets reach the host application: creating widgets, dispatching events
 * and hit spots, checking requirements, resolving codes, and attaching, detaching, disposing and
 * refreshing components.
 */
package com.quarania.and;

public interface WidgetCallbacks {

    int lookupIndex(HitSpot hit, Component selected, String key, Desktop host);

    Component createWidget(int widgetType, String text, String url, boolean visible, int value2, String label,
            EventSink listener, Object owner, Component host, Component template, Component parent,
            int propertyMask);

    void addText(TextBuilder home, int styleIdx);

    void showItems(HitSpot hit, int source, Component body, String[] items, boolean canBack, boolean canDrop,
            int scheme, int startIdx);

    void setLabel(String anchor, int pivot);

    boolean handleEvent(Object source, Component widget, HitSpot hit, Object caption, int state, boolean context,
            int paneTitle, boolean leftN);

    boolean isAllowed(String requirement);

    boolean resolveCode(String code, String paramA, Object paramB, HitSpot folder, Component host);

    void setSelected(int index);

    void detach(Component alertsContainer);

    void attach(Component w);

    void dispose(Component root);

    int getCount();

    void refresh();

    boolean isReady();

    boolean isActive();

    void flush();
}
