package com.valvonex.bitmapview.client;

/**
 * Display data of a grantee; LegendPanel reads its icon key, label and tooltip for each legend
 * row.
 */
public interface GranteeInfo
{
	public static final String USER_KIND =  "user";
	public static final String ROLE_KIND =  "role";
	public static final String GROUP_KIND =  "group";

    // Kind returns the type of the grantee such as 'user', 'group'
    public abstract String getKind();

    public abstract void setName( String name );

    public abstract String getTooltip();

    public abstract String getLabel();

    // IconString returns a string which can be passed to the IconFactory to get its associated Icon
    public abstract String getIconKey();

    public abstract String getDescription();

}
