/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.view), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.view;

import java.awt.BorderLayout;
import java.awt.Font;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/** A field to pick a day: the date in the locale's medium form, changed by typing or the arrows. */
public class AsDateChooser extends JComponent {
    private static final long serialVersionUID = 1L;

    private final SpinnerDateModel mModel = new SpinnerDateModel(new Date(), null, null, Calendar.DAY_OF_MONTH);
    private final JSpinner mSpinner = new JSpinner(mModel);
    private final JSpinner.DateEditor mEditor;

    public AsDateChooser() {
        setLayout(new BorderLayout());
        final DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        final String pattern = format instanceof SimpleDateFormat ? ((SimpleDateFormat) format).toPattern()
                : "yyyy-MM-dd";
        mEditor = new JSpinner.DateEditor(mSpinner, pattern);
        mSpinner.setEditor(mEditor);
        mSpinner.setName("dateSpinner");
        add(mSpinner, BorderLayout.CENTER);
    }

    /** @param pDate the day shown; the time of day is kept with it */
    public void setDate(Calendar pDate) {
        setDate(pDate.getTime());
    }

    /** @param pDate the day shown; the time of day is kept with it */
    public void setDate(Date pDate) {
        mModel.setValue(pDate);
    }

    /** @return a copy of the date shown, or null when none */
    public Calendar getDate() {
        final Date date = mModel.getDate();
        if (date == null) {
            return null;
        }
        final Calendar result = Calendar.getInstance();
        result.setTime(date);
        return result;
    }

    /** Drops any text typed but not yet taken, showing the current date again. */
    public void cancel() {
        mEditor.getTextField().setValue(mModel.getValue());
    }

    @Override
    public void setEnabled(boolean pEnabled) {
        super.setEnabled(pEnabled);
        mSpinner.setEnabled(pEnabled);
    }

    @Override
    public void setFont(Font pFont) {
        super.setFont(pFont);
        if (mEditor != null) {
            mSpinner.setFont(pFont);
            mEditor.getTextField().setFont(pFont);
        }
    }
}
