/*
 * Builds the Swing widgets the watch-folder views share, plus the helpers that keep those widgets
 * in step with JGoodies value models. The label and enum-combo factories resolve message keys and
 * hand off to ViewComponentsFactory, passing this class as context. The health and activity labels
 * bind a JLabel property through a converter that cannot write, so each label follows its model
 * and never writes back. FiltersOwner and ParsersOwner receive editors from list editors, place
 * each one in the next MigLayout row of a shared content pane, and relayout and repaint that pane
 * after each add or remove.
 */
package valdelin.view;

import solrafen.frameworks.ui.icons.Icons;
import solrafen.frameworks.util.PrintUtils;

import com.valrinex.sdk.nodecommand.services.valdelin.model.state.HealthState;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ComponentValueModel;
import com.jgoodies.binding.value.ValueModel;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolTip;

import net.miginfocom.layout.CC;

import view.MaxWidthToolTip;
import view.ViewComponentsFactory;

import valdelin.model.WfActivity;
import valdelin.view.editor.FilterEditor;
import valdelin.view.editor.FilterListEditor;
import valdelin.view.editor.ParserEditor;
import valdelin.view.editor.ParserListEditor;

public class WfComponentsFactory {

  private static final int TOOLTIP_MAX_WIDTH = 600;

  /**
   * Resolves pKey through Messages before delegating, so callers pass a message key, not display
   * text.
   */
  public static JLabel createComponentLabel(String pKey, JComponent pField) {
    return ViewComponentsFactory.createComponentLabel(Messages.getString(pKey), pField);
  }

  /**
   * Both enum-combo overloads pass WfComponentsFactory.class as the first argument; this one takes
   * the constants from the enum class, the next one from an explicit array.
   */
  public static <E extends Enum<E>> JComboBox<E> createEnumCombo(Class<E> pEnumClzz, ComponentValueModel pModel) {
    return ViewComponentsFactory.createEnumCombo(WfComponentsFactory.class, pEnumClzz, pModel);
  }

  public static <E extends Enum<E>> JComboBox<E> createEnumCombo(E[] pEnums, ComponentValueModel pModel) {
    return ViewComponentsFactory.createEnumCombo(WfComponentsFactory.class, pEnums, pModel);
  }

  public static JLabel createHealthStateLabel(ComponentValueModel pModel) {
    // Tooltips on this label are built as MaxWidthToolTip with TOOLTIP_MAX_WIDTH, which is 600.
    JLabel result = new JLabel() {
      @Override
      public JToolTip createToolTip() {
        return new MaxWidthToolTip(this, TOOLTIP_MAX_WIDTH);
      }
    };
    // The converter maps the model's value to an LED icon, and the binding pushes that icon into
    // the label's icon property.
    Bindings.bind(result, "icon", new HealthStateConverter(pModel));
    // Takes the preferred size after binding has set the first icon and fixes it as the minimum,
    // so the layout does not shrink the label below it.
    result.setMinimumSize(result.getPreferredSize());
    return result;
  }

  public static JLabel createWfActivityLabel(ComponentValueModel pModel) {
    JLabel result = new JLabel();
    // The text comes from WfActivityConverter, and the minimum size below is taken from the first
    // text the binding sets.
    Bindings.bind(result, "text", new WfActivityConverter(pModel));
    result.setMinimumSize(result.getPreferredSize());
    return result;
  }

  /**
   * mCol, mRow and mSpan give the column, the next row and the column span used for each added
   * editor.
   */
  public static class FiltersOwner implements FilterListEditor.FEditorOwner {

    private final JComponent mContentPane;
    int mCol;
    int mRow;
    int mSpan;

    public FiltersOwner(JComponent pContentPane, int pCol, int pCurrRow, int pSpan) {
      mContentPane = pContentPane;
      mCol = pCol;
      mRow = pCurrRow;
      mSpan = pSpan;
    }

    private void updateGui() {
      mContentPane.revalidate();
      mContentPane.repaint();
    }

    @Override
    public void removeEditor(FilterEditor pEditor) {
      mContentPane.remove(pEditor);
      updateGui();
    }

    @Override
    public void addEditor(FilterEditor pEditor, int pIndex) {
      // Post-increment puts the editor in the current row and then moves the counter on. For
      // example, if built with row 3, the first editor lands in row 3 and the second in row 4.
      // Removal leaves mRow unchanged, so later editors go below all earlier ones.
      final int row = mRow++;
      mContentPane.add(pEditor, new CC().cell(mCol, row).span(mSpan).wrap());
      updateGui();
    }
  }

  /**
   * Works like FiltersOwner, but the column is fixed at 0 and the span at 2, so only the row
   * counter is kept.
   */
  public static class ParsersOwner implements ParserListEditor.PEditorOwner {

    private final JComponent mContentPane;
    int mRow;

    public ParsersOwner(JComponent pContentPane, int pCurrRow) {
      mContentPane = pContentPane;
      mRow = pCurrRow;
    }

    private void updateGui() {
      mContentPane.revalidate();
      mContentPane.repaint();
    }

    @Override
    public void removeEditor(ParserEditor pEditor) {
      mContentPane.remove(pEditor);
      updateGui();
    }

    @Override
    public void addEditor(ParserEditor pEditor, int pIndex) {
      final int row = mRow++;
      mContentPane.add(pEditor, new CC().cell(0, row).span(2).wrap());
      updateGui();
    }
  }

  public static class HealthStateConverter extends AbstractConverter {

    HealthStateConverter(ValueModel subject) {
      super(subject);
    }

    @Override
    public Object convertFromSubject(Object pValue) {
      if (pValue instanceof HealthState) {
        HealthState state = (HealthState) pValue;
        // UNKNOWN maps to gray, HEALTHY to green and IMPAIRED to red. Any other constant falls
        // through to the gray icon below, as do null and non-HealthState values.
        switch (state) {
          case UNKNOWN:
            return Icons._getGrayLedIcon();
          case HEALTHY:
            return Icons._getGreenLedIcon();
          case IMPAIRED:
            return Icons._getRedLedIcon();
          default:
        }
      }
      return Icons._getGrayLedIcon();
    }

    @Override
    public void setValue(Object obj) {
      // Throwing keeps the binding one-way: the label never writes an icon back into the model.
      throw new UnsupportedOperationException("Not permitted");
    }
  }

  public static class WfActivityConverter extends AbstractConverter {

    WfActivityConverter(ValueModel subject) {
      super(subject);
    }

    @Override
    public Object convertFromSubject(Object pValue) {
      if (pValue instanceof WfActivity) {
        WfActivity pAc = (WfActivity) pValue;
        // An idle activity shows a fixed message. Otherwise speed, bytes written and bytes
        // expected are formatted and filled into wf.activity.bytes.value in that order.
        if (pAc.isIdle()) {
          return Messages.getString("wf.activity.idle");
        } else {
          String speed = PrintUtils.stringFromRate(pAc.getAggregatedSpeedBps());
          String written = PrintUtils.stringFromSize(pAc.getTotalBytesWritten());
          String expected = PrintUtils.stringFromSize(pAc.getTotalExpectedBytes());
          return Messages.getMessage("wf.activity.bytes.value", speed, written, expected);
        }
      }
      // Any other value, including null, is shown via String.valueOf, so null appears as "null".
      return String.valueOf(pValue);
    }

    @Override
    public void setValue(Object obj) {
      throw new UnsupportedOperationException("Not permitted");
    }
  }
}
