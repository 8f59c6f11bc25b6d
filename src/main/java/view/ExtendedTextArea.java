/*
 * Text area with drag enabled, a right-click menu for cut, copy, paste, undo and redo, and an undo
 * history fed by the document. UndoHandler records each undoable document edit in m_Undo, and
 * after every change the undo and redo actions refresh each other's enabled state and name. init
 * collects the inherited text actions plus these two into m_Commands by name. The popup's menu
 * items are bound to those actions, and ActionChangedListener mirrors each action's name and
 * enabled state onto its item.
 */
package view;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.TextAction;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * JTextArea with extended functionality; such as a popup menu with
 * clipboard actions and undo/redo
 */
@SuppressWarnings("serial")
public class ExtendedTextArea  extends JTextArea {
	  private Hashtable<String, Action> m_Commands;
	  private Hashtable<String, JMenuItem> m_MenuItems;
	  private JPopupMenu m_Popup;

	  /**
	   * Keeps a menu item in step with its action: a name change sets the item's text and an
	   * enabled change sets its enabled state; other properties are ignored.
	   */
	  private class ActionChangedListener implements PropertyChangeListener {
	    JMenuItem m_MenuItem;
	    ActionChangedListener(JMenuItem mi) {
	      super();
	      this.m_MenuItem = mi;
	    }
	    public void propertyChange(PropertyChangeEvent e) {
	      String propertyName = e.getPropertyName();
	      if (e.getPropertyName().equals(Action.NAME)) {
	        String text = (String) e.getNewValue();
	        m_MenuItem.setText(text);
	      } else if (propertyName.equals("enabled")) {
	        Boolean enabledState = (Boolean) e.getNewValue();
	        m_MenuItem.setEnabled(enabledState.booleanValue());
	      }
	    }
	  }

	  /**
	   * Popup that closes on Escape through a global key dispatcher, which is registered only
	   * while the popup is showing.
	   */
	  private class LocalPopup extends JPopupMenu {
	    KeyEventDispatcher m_KeyDispatch = new KeyEventDispatcher() {
	      public boolean dispatchKeyEvent(KeyEvent e) {
	        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
	          setVisible(false);
	          e.consume();
	          // Returning true stops further dispatch, so Escape reaches nothing else while the
	          // menu is open.
	          return true;
	        }
	        return false;
	      }
	    };

	    public void setVisible(boolean b) {
	      // The visibility checks keep the dispatcher from being added twice, or removed when it
	      // was never added.
	      if (b == true && !isVisible()) {
	        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(m_KeyDispatch);
	      } else if (b == false && isVisible()) {
	        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(m_KeyDispatch);
	      }
	      super.setVisible(b);
	    }
	  }

	  /**
	   * Checked on both press and release because platforms differ in which of the two is the
	   * popup trigger.
	   */
	  class PopupListener extends MouseAdapter {
	    private void maybeShowPopup(MouseEvent e) {
	      if (!isEnabled())
	        return;
	      if (e.isPopupTrigger()) {
	        // Enable cut/copy only when text is selected
	        String sel = getSelectedText();
	        boolean b = sel != null && sel.length() > 0;
	        Action act;
	        // These are the standard editor-kit action names, so the lookup finds the inherited
	        // actions, and their enabled change reaches the menu items through
	        // ActionChangedListener.
	        act = getAction("cut-to-clipboard");
	        if (act != null)
	          act.setEnabled(b);
	        act = getAction("copy-to-clipboard");
	        if (act != null)
	          act.setEnabled(b);

	        m_Popup.show(e.getComponent(), e.getX(), e.getY());
	      }
	    }

	    public void mousePressed(MouseEvent e) {
	      maybeShowPopup(e);
	    }

	    public void mouseReleased(MouseEvent e) {
	      maybeShowPopup(e);
	    }
	  }

	  class RedoAction extends AbstractAction {
	    public RedoAction() {
	      super("Redo");
	      setEnabled(false);
	    }

	    public void actionPerformed(ActionEvent e) {
	      try {
	        m_Undo.redo();
	      } catch (CannotRedoException ex) {
	        System.out.println("Unable to redo: " + ex);
	        ex.printStackTrace();
	      }
	      // The state is refreshed even when redo fails, and the undo action is refreshed too,
	      // since a redo makes something undoable again.
	      update();
	      m_UndoAction.update();
	    }

	    protected void update() {
	      if (m_Undo.canRedo()) {
	        setEnabled(true);
	        // The name becomes the manager's redo presentation name, which the bound menu item
	        // shows through ActionChangedListener.
	        putValue(Action.NAME, m_Undo.getRedoPresentationName());
	      } else {
	        setEnabled(false);
	        putValue(Action.NAME, "Redo");
	      }
	    }
	  }

	  class UndoAction extends AbstractAction {
	    public UndoAction() {
	      super("Undo");
	      setEnabled(false);
	    }

	    public void actionPerformed(ActionEvent e) {
	      try {
	        m_Undo.undo();
	      } catch (CannotUndoException ex) {
	        System.out.println("Unable to undo: " + ex);
	        ex.printStackTrace();
	      }
	      update();
	      m_RedoAction.update();
	    }

	    protected void update() {
	      if (m_Undo.canUndo()) {
	        setEnabled(true);
	        putValue(Action.NAME, m_Undo.getUndoPresentationName());
	      } else {
	        setEnabled(false);
	        putValue(Action.NAME, "Undo");
	      }
	    }
	  }

	  class UndoHandler implements UndoableEditListener {
	    /**
	     * Messaged when the Document has created an edit, the edit is added to
	     * <code>undo</code>, an instance of UndoManager.
	     */
	    public void undoableEditHappened(UndoableEditEvent e) {
	      // Adding a new edit drops any redoable edits in the manager, so both actions are
	      // refreshed.
	      m_Undo.addEdit(e.getEdit());
	      m_UndoAction.update();
	      m_RedoAction.update();
	    }
	  }

	  private RedoAction m_RedoAction = new RedoAction();
	  protected UndoManager m_Undo = new UndoManager();
	  private UndoAction m_UndoAction = new UndoAction();

	  /**
	   * Built only after both actions exist, since fields initialize in declaration order after
	   * JTextArea's constructor; until then it is null, which getActions checks.
	   */
	  private Action[] m_DefaultActions = { m_UndoAction, m_RedoAction };

	  protected UndoableEditListener m_UndoHandler = new UndoHandler();

	  public ExtendedTextArea() {
	    super();
	    init();
	  }

	  protected PropertyChangeListener createActionChangeListener(JMenuItem b) {
	    return new ActionChangedListener(b);
	  }

	  protected JMenuItem createMenuItem(String cmd) {
	    JMenuItem mi = new JMenuItem(getResourceString(cmd + ".label"));
	    URL url = getResource(cmd + ".image");
	    if (url != null) {
	      mi.setHorizontalTextPosition(SwingConstants.RIGHT);
	      mi.setIcon(new ImageIcon(url));
	    }

	    // The ".action" resource names the action to bind; without it, the item key itself is
	    // looked up in m_Commands.
	    String astr = getResourceString(cmd + ".action");
	    if (astr == null) {
	      astr = cmd;
	    }
	    mi.setActionCommand(astr);
	    Action action = getAction(astr);
	    if (action != null) {
	      mi.addActionListener(action);
	      action.addPropertyChangeListener(createActionChangeListener(mi));
	      mi.setEnabled(action.isEnabled());
	    } else {
	      // With no matching action the item is disabled, since no listener is attached to handle
	      // it.
	      mi.setEnabled(false);
	    }
	    // Store
	    m_MenuItems.put(cmd, mi);
	    return mi;
	  }

	  protected JPopupMenu createPopupMenu() {
	    String[] itemKeys = { "cut", "copy", "paste", "-", "undo", "redo" };
	    JPopupMenu result = new LocalPopup();
	    for (String itemKey : itemKeys) {
	      if (itemKey.equals("-")) {
	        result.addSeparator();
	      } else {
	        JMenuItem mi = createMenuItem(itemKey);
	        result.add(mi);
	      }
	    }
	    return result;
	  }

	  protected Action getAction(String cmd) {
	    return m_Commands.get(cmd);
	  }

	  public Action[] getActions() {
	    // augmentList lets the undo and redo actions replace any inherited action with the same
	    // name. They do not exist yet while JTextArea's constructor runs.
	    if (m_DefaultActions == null) {
	      return super.getActions();
	    }
	    return TextAction.augmentList(super.getActions(), m_DefaultActions);
	  }

	  protected URL getResource(String key) {
	    String name = getResourceString(key);
	    if (name != null && name.length() > 0) {
	      // Resolved against the runtime class, so a subclass looks up relative names in its own
	      // package.
	      URL url = this.getClass().getResource(name);
	      return url;
	    }
	    return null;
	  }

	  protected String getResourceString(String nm) {
	    String str;
	    str = Messages.getString(nm, false);
	    return str;
	  }

	  private void init() {
	    // Drag and drop
	    setDragEnabled(true);

	    // Undo support
	    getDocument().addUndoableEditListener(m_UndoHandler);

	    m_Commands = new Hashtable<String, Action>();
	    m_MenuItems = new Hashtable<String, JMenuItem>();
	    Action[] actions = getActions();
	    for (Action action : actions) {
	      // Keyed by each action's name at this moment; later renames by the undo and redo actions
	      // do not change these keys.
	      m_Commands.put((String) action.getValue(Action.NAME), action);
	    }

	    // Must come after m_Commands is filled, because createMenuItem binds items by looking
	    // actions up there.
	    m_Popup = createPopupMenu();

	    addMouseListener(new PopupListener());

	    // Undo with Ctrl+Z
	    KeyStroke key = KeyStroke.getKeyStroke("control Z");
	    // The keystroke doubles as the action-map key, and WHEN_IN_FOCUSED_WINDOW makes Ctrl+Z
	    // undo while any component in the window has focus.
	    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, key);
	    getActionMap().put(key, m_UndoAction);
	  }

	  /**
	   * Clears the history, disabling both actions and resetting their names, so text loaded
	   * afterwards cannot be undone back to earlier content.
	   */
	  public void resetUndoManager() {
	    m_Undo.discardAllEdits();
	    m_UndoAction.update();
	    m_RedoAction.update();
	  }
}
