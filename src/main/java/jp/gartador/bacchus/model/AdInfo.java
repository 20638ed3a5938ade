/*
 * Holds one advertisement's fields, filled from text values such as parsed XML. The string setters
 * store the text as given, setId and setImageFilesId parse it as a number, and the two flag
 * setters turn "1" into true. Every field starts at a non-null default, so getters return 0, false
 * or "" until a setter runs.
 */
package jp.gartador.bacchus.model;

public class AdInfo
{
    private int id = 0;          //広告ID
    private String adName = "";       //広告管理名称
    private String title = "";        //広告タイトル
    private String content = "";      //広告の説明文
    private String linkTitle = "";    //広告リンク文字列
    private String linkUrl = "";      //広告のリンク先情報
    private int imageFilesId = 0;        //広告画像ID
    private boolean messageFlag = false;
    private String message = "";
    private boolean alwaysDisplay = false;

    public AdInfo()
    {

    }

    public int getId()
    {
        return id;
    }

    /**
     * Integer.valueOf turns "12" into 12. An empty, null or non-numeric string throws
     * NumberFormatException, and the old id stays.
     */
    public void setId(String id)
    {
        this.id = Integer.valueOf(id);
    }

    public String getTitle()
    {
        return title;
    }

    public void setAdName(String adName)
    {
        this.adName = adName;
    }

    public String getContent()
    {
        return content;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getLinkTitle()
    {
        return linkTitle;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public String getLinkUrl()
    {
        return linkUrl;
    }

    public void setLinkTitle(String linkTitle)
    {
        this.linkTitle = linkTitle;
    }

    public int getImageFilesId()
    {
        return imageFilesId;
    }

    public void setLinkUrl(String linkUrl)
    {
        this.linkUrl = linkUrl;
    }

    public void setImageFilesId(String imageFilesId)
    {
        this.imageFilesId = Integer.valueOf(imageFilesId);
    }

    public boolean isMessageFlag() {
        return messageFlag;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only the exact text "1" gives true; "0", "true" or " 1" give false. Null throws
     * NullPointerException because equals is called on the argument.
     */
    public void setMessageFlag(String messageFlag) {
        if (messageFlag.equals("1"))
            this.messageFlag = true;
        else
            this.messageFlag = false;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isAlwaysDisplay() {
        return alwaysDisplay;
    }

    /**
     * Same rule as setMessageFlag: exactly "1" is true and anything else is false.
     */
    public void setAlwaysDisplay(String alwaysDisplay) {
        if (alwaysDisplay.equals("1"))
            this.alwaysDisplay = true;
        else
            this.alwaysDisplay = false;
    }
}
