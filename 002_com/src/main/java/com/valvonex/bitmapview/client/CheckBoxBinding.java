/*
 * Update listener that turns an Integer value into a section panel's selected state: any nonzero
 * value selects it, and zero clears it.
 */
package com.valvonex.bitmapview.client;

final class CheckBoxBinding implements UpdateListener {
    private SectionPanel checkBox;
    private ComponentFactory controlPanel;

    CheckBoxBinding(ComponentFactory controlPanel, SectionPanel checkBox) {
        super();
        this.checkBox = checkBox;
    }

    @Override
    public final void onUpdate(Object value) {
        boolean selected = ((Integer) value).intValue() != 0;
        this.checkBox.setSelected(selected);
    }

}
