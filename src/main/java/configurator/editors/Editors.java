/*
 * Builds the editor widget for a setting type and wires it to the model callback that receives
 * user edits. createEditor rejects a null type or callback, then maps the type to a cell class.
 * The three file types share one file editor, which differs only in its chooser selection mode.
 */
package configurator.editors;

import javax.swing.JFileChooser;

/**
 * An Editors object creates other editor objects of specific types.
 */
public class Editors
{
    /**
     * Receives each value the user edits; the cells call it from their Swing listeners.
     */
    public interface ModelCallBack
    {
        void setValue(
            Object p_Value);
    }

    public static enum Type
    {
        BOOLEAN,
        COMBO,
        COMBO_PLUS,
        DIRECTORY,
        FIELD,
        FILE,
        FILE_OR_DIRECTORY,
        INTEGER,
        LONG,
        STRING_LIST,
        URL,
    }

    /**
     * p_Choices is read only by the two combo types, and COMBO_PLUS makes the box editable so free
     * text can be entered. INTEGER, LONG and URL reach the default branch, so for those types the
     * caller gets null.
     */
    public static EditorComponent createEditor(
        Type p_Type,
        ModelCallBack p_CallBack,
        Object[] p_Choices,
        Object p_Value)
    {
        if (p_Type == null)
            throw new IllegalArgumentException("Null Editors.Type not allowed."); //$NON-NLS-1$
        if (p_CallBack == null)
            throw new IllegalArgumentException(
                "Null Editors.ModelCallBack not allowed."); //$NON-NLS-1$

        switch (p_Type) {
        case BOOLEAN:
            return new BooleanCell(p_CallBack, p_Value);
        case COMBO:
            return new ComboCell(p_CallBack, p_Choices, p_Value, false);
        case COMBO_PLUS:
            return new ComboCell(p_CallBack, p_Choices, p_Value, true);
        case FILE:
            return new FilePropertyEditor(p_CallBack, p_Value,
                JFileChooser.FILES_ONLY);
        case DIRECTORY:
            return new FilePropertyEditor(p_CallBack, p_Value,
                JFileChooser.DIRECTORIES_ONLY);
        case FILE_OR_DIRECTORY:
            return new FilePropertyEditor(p_CallBack, p_Value,
                JFileChooser.FILES_AND_DIRECTORIES);
        case FIELD:
            return new FieldCell(p_CallBack, p_Value);
        case STRING_LIST:
            return new StringListCell(p_CallBack, p_Value);
        default:
            // No editor for the remaining types
            return null;
        }
    }
}
