/*
 * Holds what one personal-centre row shows (icon resource, title, subtitle) and the callback run
 * when the row is tapped. The constructor only copies its four arguments into the public fields.
 */
package com.chat.base.endpoint.entity;

/** One row of the personal-centre menu (category `personal_center`). */
public class PersonalInfoMenu {
    public interface IPersonalInfoMenuClick {
        void onClick();
    }

    public int imgResourceID;
    public String text;
    public String subtitle;
    public IPersonalInfoMenuClick iPersonalInfoMenuClick;

    public PersonalInfoMenu(int imgResourceID, String text, String subtitle, IPersonalInfoMenuClick click) {
        this.imgResourceID = imgResourceID;
        this.text = text;
        this.subtitle = subtitle;
        this.iPersonalInfoMenuClick = click;
    }
}
