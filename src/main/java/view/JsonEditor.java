/*
 * Panel for editing a value of type T as JSON text, with a read-only line-number gutter as the
 * scroll pane's row header. setValue writes the value through JsonProcessor.DEFAULT. getValue
 * parses the text back into mClzz and runs validate on Validateable results, returning null when
 * parsing or validation fails and optionally showing the error in a dialog. A document listener
 * rebuilds the gutter after each text change.
 */
package view;

import solrafen.frameworks.ui.view.ViewUtils;

import com.valrinex.common.utils.JsonProcessor;
import com.valrinex.common.utils.Validateable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonEditor<T> extends JPanel {

	private static final Logger LOGGER = LoggerFactory.getLogger(JsonEditor.class);

	private static final String LINE_SEP = System.getProperty("line.separator");
	private static final Color BACKGROUND_NO_EDIT = new Color(245, 245, 245);
	private static final Color BACKGROUND_EDIT = new Color(250, 250, 250);
	private static final Color GUTTER_COLOR = new Color(235, 235, 235);

	private final JsonProcessor mJson;
	private JTextArea mJsonPane;
	private final Class<? extends T> mClzz;

	public JsonEditor(Class<? extends T> pClzz) {
		super(new BorderLayout());
		mClzz = pClzz;
		mJson = JsonProcessor.DEFAULT;
		initGUI();
	}

	private static String getLineNumber(int pIndex) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.valueOf(pIndex));
		// Pads on the left to at least three characters: 7 gives "  7" and 42 gives " 42", while
		// 1234 stays four wide.
		while (sb.length() < 3) {
			sb.insert(0, " ");
		}
		return sb.toString();
	}

	void initGUI() {
		JScrollPane jsp = new JScrollPane();
		jsp.setBorder(new EmptyBorder(0, 0, 0, 0));
		mJsonPane = new JTextArea();

		final JTextArea lines = new JTextArea(getLineNumber(1));
		lines.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 1, Color.LIGHT_GRAY));
		mJsonPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true));

		lines.setBackground(GUTTER_COLOR);
		Font currFont = lines.getFont();
		// Both areas use the same font so gutter rows line up with text rows.
		Font monospaced = new Font("Courier New", currFont.getStyle(), currFont.getSize());
		lines.setFont(monospaced);
		lines.setEditable(false);
		mJsonPane.setFont(monospaced);
		mJsonPane.getDocument().addDocumentListener(new DocumentListener() {
			public String getText() {
				// Holds the document length, so the element index found below is that of the last
				// line.
				int caretPosition = mJsonPane.getDocument().getLength();
				Element root = mJsonPane.getDocument().getDefaultRootElement();
				String text = getLineNumber(1) + LINE_SEP;
				for (int i = 2; i < root.getElementIndex(caretPosition) + 2; i++) {
					text += getLineNumber(i) + LINE_SEP;
				}
				return text;
			}

			@Override
			public void changedUpdate(DocumentEvent de) {
				lines.setText(getText());
			}

			@Override
			public void insertUpdate(DocumentEvent de) {
				lines.setText(getText());
			}

			@Override
			public void removeUpdate(DocumentEvent de) {
				lines.setText(getText());
			}
		});

		jsp.getViewport().add(mJsonPane);
		jsp.setRowHeaderView(lines);
		add(jsp, BorderLayout.CENTER);
		setEditable(true);
	}

	public void setValue(final T pValue) {
		if (pValue == null) {
			mJsonPane.setText("");
		} else {
			mJsonPane.setText(mJson.asString(pValue));
		}
	}

	public void setEditable(boolean pValue) {
		mJsonPane.setEditable(pValue);
		// Hides the caret in read-only mode, and the background shade shows which mode is active.
		mJsonPane.getCaret().setVisible(pValue);
		mJsonPane.setBackground(pValue ? BACKGROUND_EDIT : BACKGROUND_NO_EDIT);
	}

	private void showError(String pMessage) {
		JOptionPane.showMessageDialog(ViewUtils.getActiveWindow(), ViewUtils.createWrappedMessage(pMessage, 600),
				Messages.getString("json.error.title"), JOptionPane.ERROR_MESSAGE);
	}

	public T getValue(boolean pShowError) {
		T result = null;
		try {
			result = mJson.fromString(mJsonPane.getText(), mClzz);
		} catch (IOException e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Error parsing json: " + e);
			}
			if (pShowError) {
				showError(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			}
		}
		// A failed parse leaves result null, which fails this check, so validation runs only on
		// parsed values.
		if (result instanceof Validateable) {
			boolean err = false;
			try {
				((Validateable) result).validate();
			} catch (Exception e) {
				err = true;
				if (pShowError) {
					showError(e.getMessage());
				}
			}
			if (err) {
				// An invalid value is reported as null, the same as a parse failure.
				result = null;
			}
		}
		return result;
	}

	public boolean validateValue() {
		T p = getValue(true);
		if (p != null) {
			// Rewrites the text from the parsed value, normalizing its formatting; the text is
			// left untouched on failure.
			mJsonPane.setText(mJson.asString(p));
		}
		return p != null;
	}

	public T getValue() {
		return getValue(false);
	}
}
