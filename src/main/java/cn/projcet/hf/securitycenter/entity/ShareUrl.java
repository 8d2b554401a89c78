package cn.projcet.hf.securitycenter.entity;

/**
 * An invite-share link: its address, title, description and thumbnail URL.
 */
public class ShareUrl {
    public String url;
    public String title;
    /** The description shown under the title. */
    public String minTitle;
    /** Thumbnail URL. */
    public String picture;
}
