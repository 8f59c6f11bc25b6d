/*
 * Lists the four configurator sections with localized singular and plural names, which are read
 * from the message bundle once, when the enum is first loaded. Each constant also serves as the
 * NamedType that the table panels use to describe their items.
 */
package configurator;

import solrafen.frameworks.ui.table.OneTypeTablePanel;

enum SectionE implements OneTypeTablePanel.NamedType
{
    GROUP(Messages.getString("SectionE.group.name"), Messages.getString("SectionE.group.pluralname")), //$NON-NLS-1$//$NON-NLS-2$
    SERVER(Messages.getString("SectionE.server.name"), Messages.getString("SectionE.server.pluralname")), //$NON-NLS-1$//$NON-NLS-2$
    USER(Messages.getString("SectionE.user.name"), Messages.getString("SectionE.user.pluralname")), //$NON-NLS-1$//$NON-NLS-2$
    VLINK(Messages.getString("SectionE.vlink.name"), Messages.getString("SectionE.vlink.pluralname")); //$NON-NLS-1$//$NON-NLS-2$
    private final String mName;
    private final String mPluralName;

    /**
     * Creates a new <code>SectionE</code> object.
     * 
     * @param pName
     * @param pPluralName
     */
    SectionE(final String pName, final String pPluralName)
    {
        mName = pName;
        mPluralName = pPluralName;
    }

    public String getName()
    {
        return mName;
    }

    public String getPluralName()
    {
        return mPluralName;
    }

    /**
     * Returns the localized singular name rather than the constant name, so GroupSectionPanel's
     * OBJ_NAME holds the localized text and not "GROUP".
     */
    @Override
    public String toString()
    {
        return mName;
    }
};
