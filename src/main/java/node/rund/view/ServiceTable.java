/*
 * Shows services in a sortable Swing table and turns selection, keys and a right-click menu into
 * service actions. The constructor runs in a fixed order: setPolicyTableModel installs the model,
 * the row sorter and the column widths; init adds double-click, delete and refresh bindings and
 * the renderers; setupContextMenu adds the copy and start/restart menu. Because sorting and search
 * filtering reorder rows, the selection helpers convert view rows to model rows before they look
 * up a ServiceFace. Starting a running service saves it disabled, polls on a background thread
 * until it stops, then saves it enabled on the event thread.
 */
package node.rund.view;

import solrafen.frameworks.ui.table.AsBaseTable;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.clock.Chrono;

import com.valrinex.sdk.nodecommand.services.rund.model.Service;
import com.valrinex.sdk.nodecommand.services.rund.model.ServiceState;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import node.rund.ServiceHelper;
import node.rund.ServicesAction;
import node.rund.model.ServiceFace;
import node.rund.model.ServiceTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import view.MaxWidthToolTip;

public class ServiceTable extends AsBaseTable
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceTable.class);
    /**
     * Width in pixels passed to MaxWidthToolTip in createToolTip, so long error tooltips wrap
     * instead of running off the screen.
     */
    private static final int TOOLTIP_MAX_WIDTH = 600;

    /**
     * May be null; init then skips the delete and refresh key bindings.
     */
    private final Map<ServicesAction, Action> mActionMap;
    private ServiceTableModel mTableModel;
    /**
     * Rebuilt whenever setPolicyTableModel runs; the model listener reads this field each time an
     * event fires, so it always refreshes the current sorter.
     */
    private TableRowSorter<ServiceTableModel> mTableSorter;
    /**
     * Run on a left double-click; init defaults it to the EDIT_SERVICE action from the map, and
     * setSelectionAction can replace it.
     */
    private Action mSelectAction;

    public ServiceTable(final ServiceTableModel pTableModel, final Map<ServicesAction, Action> pActionMap)
    {
        super();
        mActionMap = pActionMap;

        setPolicyTableModel(pTableModel);
        init();

        setupContextMenu();
    }

    @SuppressWarnings("MethodLength")
    private void setupContextMenu()
    {
        // On macOS the Command key stands in for Alt, so Command+C copies the id as well as
        // Control+C.
        final int vAltKey = (MiscUtils.isMac() ? KeyEvent.META_DOWN_MASK : KeyEvent.ALT_DOWN_MASK);

        // --------------------
        // Setup key map
        final InputMap inputs = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the shortcut work while focus is in the table
        // or in one of its children.
        inputs.put(KeyStroke.getKeyStroke("control C"), "copy-id");
        if (MiscUtils.isMac()) {
          inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, vAltKey), "copy-id");
        }

        // --------------------
        // Setup context menu
        final StartService startService = new StartService();
        final CopyIdToClipboard toClipboard = new CopyIdToClipboard();
        final CopyErrorToClipboard err2clip = new CopyErrorToClipboard();

        // The key binding and the menu item share one action object, so both perform the same
        // copy.
        getActionMap().put("copy-id", toClipboard);

        final JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(toClipboard);
        popupMenu.add(err2clip);

        // The returned item is kept so the popup can relabel it Start or Restart each time it
        // opens.
        final JMenuItem startMenu = popupMenu.add(startService);

        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(final MouseEvent event)
            {
            }

            // Some platforms report the popup trigger on press and others on release, so both
            // events are checked.
            @Override
            public void mousePressed(final MouseEvent e)
            {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(final MouseEvent e)
            {
                maybeShowPopup(e);
            }

            @SuppressWarnings("MethodLength")
            private void maybeShowPopup(final MouseEvent e)
            {
              // The menu opens only for a selected row that holds a Service; the error item is
              // enabled only when hasServiceError accepts that service.
              if (e.isPopupTrigger()) {
                ServiceFace svf = getSelectedService();
                  if (svf != null) {
                      Service sv = svf.getService();
                      if (sv != null) {
                          err2clip.setEnabled(hasServiceError(sv));
                          final boolean running = (sv.getState() == ServiceState.RUNNING);
                          startMenu.setText(running ?
                                  Messages.getString("service.action.restart") :
                                  Messages.getString("service.action.start"));

                          popupMenu.show(e.getComponent(), e.getX(), e.getY());
                      }
                  }
                  // Start/restart is enabled only for exactly one selected row; for example, with
                  // three rows selected it is greyed out even though the menu still acts on the
                  // first of them.
                  ServiceFace[] svfs = getSelectedServices();
                  startService.setEnabled(svfs.length == 1);
                  if (svfs.length > 1) {
                    //TODO: message Start multiple instances not supported.
                  }
              }
            }

        });
    }

    /**
     * Passing null turns off the double-click action.
     */
    void setSelectionAction(final Action pAction)
    {
        mSelectAction = pAction;
    }

    @Override
    public JToolTip createToolTip()
    {
        return new MaxWidthToolTip(this, TOOLTIP_MAX_WIDTH);
    }

    void setPolicyTableModel(final ServiceTableModel pTableModel)
    {
        this.mTableModel = pTableModel;
        // Every model change makes the sorter re-sort and re-filter. The work runs inline on the
        // event dispatch thread, or is posted there when the model fires from another thread.
        mTableModel.addTableModelListener(new TableModelListener()
        {
            @Override
            public void tableChanged(final TableModelEvent pE)
            {
                final Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mTableSorter.allRowsChanged();
                    }
                };

                if (SwingUtilities.isEventDispatchThread())
                {
                    r.run();
                }
                else
                {
                    SwingUtilities.invokeLater(r);
                }
            }
        });

        mTableSorter = new TableRowSorter<ServiceTableModel>(mTableModel);
        // Setup row sorter
        for (final ServiceTableModel.ServiceColumn column : ServiceTableModel.ServiceColumn.values())
        {
            // Each comparator is a Comparator<Service>, so every column's cell value has to be the
            // Service object itself; the renderers then turn it into text.
            mTableSorter.setComparator(mTableModel.getColumnIndex(column), new ServiceComparator(column));
        }

        // The model goes in before the sorter, so the sorter and the table refer to the same
        // model.
        setModel(mTableModel);
        setRowSorter(mTableSorter);

        for (int i = 0; i < getColumnCount(); i++)
        {
            // Preferred widths come from the model's column definitions, matched by index, which
            // assumes the model order is the displayed order.
            getColumnModel().getColumn(i).setPreferredWidth(mTableModel.getColumns()[i].getWidth());
        }
    }

    public ServiceTableModel getServiceTableModel()
    {
        // Reads the table's current model; after setPolicyTableModel this is the same object as
        // mTableModel.
        return ((ServiceTableModel) getModel());
    }

    public TableRowSorter<ServiceTableModel> getTableSorter()
    {
        return mTableSorter;
    }

    private void init()
    {
        addMouseListener(new MouseAdapter()
        {
            // Pressing an unselected row selects only that row, but pressing inside the current
            // selection keeps it. For example, with rows 2, 3 and 5 selected, pressing row 3 keeps
            // all three for the popup, while pressing row 4 selects just row 4.
            private void handleThisMousePressed(final MouseEvent e)
            {
              int row = rowAtPoint(e.getPoint());
              if (row != -1) {
                boolean selected = false;
                final int[] rows = getSelectedRows();
                for (final int r : rows) {
                  if (r == row) {
                    selected = true;
                  }
                }
                if (!selected) {
                  setRowSelectionInterval(row, row);
                }
              }
            }

            @Override
            public void mouseClicked(final MouseEvent e)
            {
              // Only a left-button double-click runs the selection action, with a null event, and
              // only while the action is enabled.
              if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                if (mSelectAction != null && mSelectAction.isEnabled()){
                  mSelectAction.actionPerformed(null);
                }
              }
            }

            @Override
            public void mousePressed(final MouseEvent e)
            {
                handleThisMousePressed(e);
            }

        });

        // Delete removes the service, and F5 or Control+R refreshes all of them. A missing map
        // entry puts null into the action map.
        if (mActionMap != null)
        {
          mSelectAction = mActionMap.get(ServicesAction.EDIT_SERVICE);
          final InputMap inputs = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
          inputs.put(KeyStroke.getKeyStroke("DELETE"), "delete-service");
          inputs.put(KeyStroke.getKeyStroke("F5"), "refresh-all-services");
          inputs.put(KeyStroke.getKeyStroke("control R"), "refresh-all-services");
          getActionMap().put("delete-service", mActionMap.get(ServicesAction.DELETE_SERVICE));
          getActionMap().put("refresh-all-services", mActionMap.get(ServicesAction.GET_ALL_SERVICES));
        }

        // The renderer built with a null class shows the service id and handles Service cells.
        // Each column marker class then gets its own renderer, chosen by the model's column class.
        final ServiceRenderer serviceRenderer = new ServiceRenderer(null);
        setDefaultRenderer(Service.class, serviceRenderer);
        initRenderer(ServiceTableModel.Type.class);
        initRenderer(ServiceTableModel.Id.class);
        initRenderer(ServiceTableModel.User.class);
        initRenderer(ServiceTableModel.State.class);
        initRenderer(ServiceTableModel.LastChanged.class);
        initRenderer(ServiceTableModel.Enabled.class);
    }

    private void initRenderer(final Class<? extends ServiceTableModel.ColumnClass> pClass)
    {
        final ServiceRenderer serviceRenderer = new ServiceRenderer(pClass);
        setDefaultRenderer(pClass, serviceRenderer);
    }

    public ServiceFace[] getSelectedServices()
    {
        // View rows become model rows, because sorting and filtering change the order. The result
        // follows the selected view rows and is empty when nothing is selected.
        final int[] rows = getSelectedRows();
        final ServiceFace[] result = new ServiceFace[rows.length];
        for (int i = 0; i < rows.length; i++)
        {
            int row = rows[i];
            row = convertRowIndexToModel(row);
            result[i] = mTableModel.getServiceAt(row);
        }
        return result;
    }

    public ServiceFace getSelectedService()
    {
        // getSelectedRow gives the lowest selected view row, or -1, which leads to null.
        int row = getSelectedRow();
        if (row >= 0)
        {
            row = convertRowIndexToModel(row);
            return mTableModel.getServiceAt(row);
        }
        else
        {
            return null;
        }
    }

    public void setSelectedService(final ServiceFace pService)
    {
        // A null service, or one the model cannot find, leaves the selection unchanged.
        if (pService == null)
        {
            return;
        }

        int row = getServiceTableModel().getModelIndex(pService);
        if (row < 0)
        {
            return;
        }
        row = convertRowIndexToView(row);
        setRowSelectionInterval(row, row);
    }


    /**
     * Sorts the Service cell values of one column and is set up once per column by
     * setPolicyTableModel.
     */
    static class ServiceComparator implements Comparator<Service>
    {
        private final ServiceTableModel.ServiceColumn mColumn;

        ServiceComparator(final ServiceTableModel.ServiceColumn pColumn)
        {
            this.mColumn = pColumn;
        }

        private String getUser(final Service pService)
        {
          // Null when the service has no run-as configuration.
          return pService.getConfiguration().getRunAs() == null ? null : pService.getConfiguration().getRunAs().getUser();
        }

        private int compareUsers(final Service pService1, final Service pService2)
        {
          String user1 = getUser(pService1);
          String user2 = getUser(pService2);
          // Reference equality covers both users being null. Otherwise a missing user sorts before
          // any named one, and two named users are compared by the default-locale collator.
          if (user1 == user2) {
            return 0;
          }
          if (user1 == null) {
            return -1;
          }
          if (user2 == null) {
            return 1;
          }
          return Collator.getInstance().compare(user1, user2);
        }

        @SuppressWarnings("MethodLength")
        @Override
        public int compare(final Service pService1, final Service pService2)
        {
            final Collator col = Collator.getInstance();
            switch (mColumn)
            {
            case TYPE:
                // Type and state are compared by their rendered text, so the sort order matches
                // what the cells display.
                return AsBaseTable.compares(col,
                        ServiceTableModel.Type.render(pService1.getConfiguration().getType()),
                        ServiceTableModel.Type.render(pService2.getConfiguration().getType()));
            case STATE:
                return AsBaseTable.compares(col,
                        ServiceTableModel.State.render(pService1.getState()),
                        ServiceTableModel.State.render(pService2.getState()));
            case ENABLED:
                // Boolean.compare puts disabled (false) before enabled (true).
                return Boolean.compare(pService1.getConfiguration().isEnabled(),
                        pService2.getConfiguration().isEnabled());
            case USER:
              return compareUsers(pService1, pService2);
            case LAST_CHANGED:
              return pService1.getStateChangedAt().compareTo(pService2.getStateChangedAt());
            // Any column not listed above, including the id column, sorts by service id.
            default:
              return AsBaseTable.compares(col,
                        pService1.getId(),
                        pService2.getId());
            }
        }
    }

    /**
     * Starts a stopped service, or restarts a running one, by saving its configuration through the
     * UPDATE_SERVICE action with the enabled flag changed.
     */
    private class StartService extends AbstractAction
    {
        StartService()
        {
            putValue(NAME, Messages.getString("service.action.start"));
            putValue(SHORT_DESCRIPTION, Messages.getString("service.action.start.tooltip"));
        }

        @Override
        public void actionPerformed(final ActionEvent pE)
        {
          final ServiceFace svcf = getSelectedService();
          final Service svc = svcf != null && svcf.getService() != null ? svcf.getService() : null;
          if (svc != null && svc.getId() != null) {
            ServicesAction servAction = ServicesAction.UPDATE_SERVICE;
            final Action save = mActionMap.get(servAction);

            // Whether to restart is decided from the state before anything is changed.
            final boolean restart = (svc.getState() == ServiceState.RUNNING);
            if (restart) {
              // Stopping is a save with enabled set to false. If that save reports failure, it is
              // only logged and the start is still attempted.
              svc.getConfiguration().setEnabled(false);
              final ServiceEvents.ServiceEvent stop = new ServiceEvents.ServiceEvent(this, servAction, svcf, svc);
              save.actionPerformed(stop);
              if (!stop.isSuccess()) {
                //failed to stop...we could still continue trying to start it.
                //TODO: message
                LOGGER.info("Failed to stop service [" + svc.getId() + "]");
              }
            }

            // Re-enables the service and saves it again; the branches below either run this at
            // once or run it after the service has stopped.
            final Runnable r = () -> {
              svc.getConfiguration().setEnabled(true);
              final ServiceEvents.ServiceEvent servev = new ServiceEvents.ServiceEvent(this, servAction, svcf, svc);
              save.actionPerformed(servev);
            };

            if (!restart) {
              r.run();
            }
            else {
              // The polling runs on its own thread, so the one-second sleeps do not freeze the
              // user interface.
              Thread t = new Thread(new Runnable() {
                @Override
                public void run()
                {
                  final Chrono chrono = new Chrono();
                  // The loop sleeps at least once, then repeats until the face's service is in a
                  // final state or STATUS_REFRESH_MAX_WAIT has passed. It calls svcf.getService()
                  // again on every pass, so a replaced Service object is picked up.
                  do {
                    try {
                      Thread.sleep(1000);
                    } catch (Exception e) { }
                  } while ((svcf.getService() == null || !ServiceState.isFinal(svcf.getService().getState())) &&
                          (chrono.elapsedMillis() <= ServiceHelper.STATUS_REFRESH_MAX_WAIT));

                  // The service is started only if it ends up STOPPED. Any other final state, or
                  // running out of time, leaves it disabled.
                  if (svcf.getService() != null && svcf.getService().getState() == ServiceState.STOPPED) {
                    // The save action is handed back to the event dispatch thread.
                    SwingUtilities.invokeLater(r);
                  }
                }
              }, "service-starter");
              t.start();
            }

          }
        }
    }

    private class CopyIdToClipboard extends AbstractAction
    {
        CopyIdToClipboard()
        {
          putValue(NAME, Messages.getString("service.id.copy-to-clipboard"));
          putValue(SHORT_DESCRIPTION, Messages.getString("service.id.copy-to-clipboard.tooltip"));
        }

        @Override
        public void actionPerformed(final ActionEvent pE)
        {
            final ServiceFace svcf = getSelectedService();
            final Service svc = svcf != null && svcf.getService() != null ? svcf.getService() : null;
            // Nothing is copied when no service or id is selected, or when the toolkit returns no
            // system clipboard.
            if (svc != null && svc.getId() != null) {
              StringSelection selection = new StringSelection(svc.getId());
              Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
              if (clpbrd != null) {
                clpbrd.setContents(selection, null);
              }
            }
        }
    }

    /**
     * Copies the same formatted error text that the state column shows as its tooltip.
     */
    private class CopyErrorToClipboard extends AbstractAction
    {
        CopyErrorToClipboard()
        {
          putValue(NAME, Messages.getString("service.error.copy-to-clipboard"));
          putValue(SHORT_DESCRIPTION, Messages.getString("service.error.copy-to-clipboard.tooltip"));
        }

        @Override
        public void actionPerformed(final ActionEvent pE)
        {
            final ServiceFace svcf = getSelectedService();
            final Service svc = svcf != null && svcf.getService() != null ? svcf.getService() : null;
            if (!hasServiceError(svc)) {
              return;
            }
            final StringSelection selection = new StringSelection(getServiceError(svc, getErrorDateFormat()));
            final Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
            if (clpbrd != null) {
              clpbrd.setContents(selection, null);
            }
        }
    }

    static boolean hasServiceError(final Service pService)
    {
      // True only for a non-null service that has a last error and is NOT_RUNNING, STOPPED or
      // IMPAIRED. For example, a RUNNING service with an old error gives false.
      return !(pService == null || pService.getLastError() == null ||
          (!(pService.getState() == ServiceState.NOT_RUNNING ||
              pService.getState() == ServiceState.STOPPED ||
              pService.getState() == ServiceState.IMPAIRED)));
    }

    /**
     * Expects getLastError to be non-null. If the timestamp cannot be formatted, the failure is
     * logged and the date part is left empty.
     */
    static String getServiceError(final Service pService, SimpleDateFormat pErrorDateFormat)
    {
      String date = "";
      try {
        date = pErrorDateFormat.format(pService.getLastErrorAt());
      } catch (Exception e) {
        LOGGER.error("Could not format date [" + pService.getLastErrorAt() + "] with pattern [" +
            pErrorDateFormat.toPattern() + "], error: " + e);
      }
      return Messages.getMessage("service.error.tooltip",
              String.valueOf(pService.getLastError().getCode()), pService.getLastError().getReason(), date);
    }

    static SimpleDateFormat getErrorDateFormat()
    {
      // The pattern comes from the message bundle; if it is invalid, the error is logged and a
      // fixed ISO-like pattern is used. Each call returns a new formatter.
      final String fmt = Messages.getString("service.error.date.format");
      try {
        return new SimpleDateFormat(fmt);
      } catch( Exception e ) {
        LOGGER.error( "Could not create date format for service errors with ["+fmt+"], error: "+ e);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      }
    }

    /**
     * Turns a Service cell into text. mClass picks the attribute to show, and null means the id.
     */
    static class ServiceRenderer extends DefaultTableCellRenderer
    {
      private Class<? extends ServiceTableModel.ColumnClass> mClass;
      /**
       * Created once per renderer and reused for every tooltip it formats.
       */
      private SimpleDateFormat mErrorDateFormat;

      ServiceRenderer(final Class<? extends ServiceTableModel.ColumnClass> pClass)
      {
            this.mClass = pClass;
            mErrorDateFormat = getErrorDateFormat();
      }

      protected String getText(final Service pService)
      {
        if (mClass != null) {
            if (mClass == ServiceTableModel.Type.class) {
                return ServiceTableModel.Type.render(pService.getConfiguration().getType());
            }
            else if (mClass == ServiceTableModel.State.class) {
                return ServiceTableModel.State.render(pService.getState());
            }
            else if (mClass == ServiceTableModel.User.class) {
                // A service with no run-as configuration shows an empty user cell.
                return pService.getConfiguration().getRunAs() == null ? "" :
                    pService.getConfiguration().getRunAs().getUser();
            }
            else if (mClass == ServiceTableModel.LastChanged.class) {
                return ServiceTableModel.LastChanged.render(pService.getStateChangedAt());
            }
            else if (mClass == ServiceTableModel.Enabled.class) {
                return ServiceTableModel.Enabled.render(pService.getConfiguration().isEnabled());
            }
        }
        return pService.getId();
      }

        protected void renderService(final Service pService)
        {
            setText(getText(pService));

            // State cells use the same error conditions as hasServiceError to show the formatted
            // error as a tooltip; every other cell shows the service id.
            if (mClass == ServiceTableModel.State.class && pService.getLastError() != null &&
                (pService.getState() == ServiceState.NOT_RUNNING ||
                    pService.getState() == ServiceState.STOPPED ||
                    pService.getState() == ServiceState.IMPAIRED)) {
                setToolTipText(getServiceError(pService, mErrorDateFormat));
            } else {
                setToolTipText(pService.getId());
            }
        }

        @Override
        protected void setValue(final Object pValue)
        {
            if (pValue instanceof Service)
            {
                renderService((Service) pValue);
            }
            else
            {
                // Values that are not Service objects fall back to the default text rendering.
                super.setValue(pValue);
            }
        }
    }

}
