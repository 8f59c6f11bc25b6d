/*
 * Builds the services panel: a toolbar with add, delete, edit, search and refresh above a
 * scrolling ServiceTable. The table is created before the toolbar because the search field filters
 * through the table's row sorter, using a ServiceSearchFilter built from the typed text. A
 * selection listener turns the delete and edit actions on only while a row is selected. The action
 * map must hold DELETE_SERVICE, EDIT_SERVICE, CREATE_SERVICE and GET_ALL_SERVICES entries, since
 * they are read directly.
 */
package node.rund.view;

import solrafen.frameworks.ui.table.SearchFilter;
import solrafen.frameworks.ui.table.SearchTextField;
import solrafen.frameworks.ui.view.AsToolbarButton;
import solrafen.frameworks.ui.view.Borders;
import solrafen.frameworks.ui.view.LookAndFeel;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import node.rund.ServicesAction;
import node.rund.model.ServiceFace;
import node.rund.model.ServiceTableModel;
import node.view.NodeView;

import view.AsToolbar;

public class ServicesView extends NodeView
{
    private final Map<ServicesAction, Action> mActionMap;
    private ServiceTable mServiceTable;

    public ServicesView(final ServiceTableModel pTableModel, final Map<ServicesAction, Action> pActionMap) {
        mActionMap = pActionMap;
        initGui(pTableModel, pActionMap);
    }


    private void initGui(final ServiceTableModel pTableModel, final Map<ServicesAction, Action> pActionMap) {
        setBorder(BorderFactory.createEmptyBorder());

        final JToolBar toolBar = new JToolBar();
        toolBar.setName("services.toolbar");
        toolBar.setBorder(new CompoundBorder(Borders.LINE_SHADOW_BORDER_SOUTH, Borders.createEmptyBorder(LookAndFeel.RELATED_MARGIN)));
        toolBar.setFloatable(false);
        add(toolBar, BorderLayout.NORTH);

        mServiceTable = new ServiceTable(pTableModel, pActionMap);

        configureToolbar(toolBar, pActionMap);

        final JScrollPane scrollPane = new JScrollPane(mServiceTable);
        scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        add(scrollPane, BorderLayout.CENTER);

        final ListSelectionModel lsm = mServiceTable.getSelectionModel();
        lsm.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent pE) {
                // Intermediate events during a drag are skipped; the actions update once the
                // selection settles.
                if (pE.getValueIsAdjusting()) {
                    return;
                }
                final boolean on = getSelectedService() != null;
                mActionMap.get(ServicesAction.DELETE_SERVICE).setEnabled(on);
                mActionMap.get(ServicesAction.EDIT_SERVICE).setEnabled(on);
            }
        });
    }

    public void setEditOnDoubleClick()
    {
        // Double-click editing is switched on and the edit action enabled, even before any row is
        // selected.
        mServiceTable.setSelectionAction(mActionMap.get(ServicesAction.EDIT_SERVICE));
        mActionMap.get(ServicesAction.EDIT_SERVICE).setEnabled(true);
    }

    public void setSelectionAction(final Action pAction)
    {
        mServiceTable.setSelectionAction(pAction);
        // Edit stays disabled until the next settled selection change, which the listener in
        // initGui turns back on whenever a row is selected.
        mActionMap.get(ServicesAction.EDIT_SERVICE).setEnabled(false);
    }

    private void configureToolbar(final JToolBar pToolBar, final Map<ServicesAction, Action> pActionMap) {
        final AsToolbarButton delButton = AsToolbar.createToolbarButton(pActionMap.get(ServicesAction.DELETE_SERVICE), "remove",
                "services.delButton");
        final AsToolbarButton addButton = AsToolbar.createToolbarButton(pActionMap.get(ServicesAction.CREATE_SERVICE), "add",
                "services.addButton");
        final AsToolbarButton editButton = AsToolbar.createToolbarButton(pActionMap.get(ServicesAction.EDIT_SERVICE), "edit",
                "services.editButton");
        final AsToolbarButton refreshButton = AsToolbar.createToolbarButton(pActionMap.get(ServicesAction.GET_ALL_SERVICES),
                "get-all", "services.refreshButton");

        SearchTextField<ServiceTableModel> searchTextField = new SearchTextField<ServiceTableModel>(
            mServiceTable.getTableSorter()){
            @Override
            protected SearchFilter<ServiceTableModel> createSearchFilter() {
              // A new filter is built from the field's current text each time the search field
              // asks for one.
              return new ServiceTableModel.ServiceSearchFilter(mServiceTable.getServiceTableModel(), getText());
            }
        };
        searchTextField.inToolbar(pToolBar);

        pToolBar.add(addButton);
        pToolBar.add(delButton);
        pToolBar.add(editButton);
        pToolBar.add(Box.createHorizontalStrut(10));
        pToolBar.add(searchTextField);
        pToolBar.add(Box.createHorizontalStrut(20));
        pToolBar.add(refreshButton);
    }


    public void selectFirst() {
        // Checks the model's row count, but selects view row 0, the first row in the current sort
        // and filter order. Only the delete action is refreshed here; edit is left to the
        // selection listener.
        if (mServiceTable.getModel().getRowCount() > 0) {
            mServiceTable.getSelectionModel().setSelectionInterval(0, 0);
        }
        mActionMap.get(ServicesAction.DELETE_SERVICE).setEnabled(mServiceTable.getSelectedService() != null);
    }



    void addSelectionObserver(final SelectionObserver pObs)
    {
        // Observers hear about every selection event, including adjusting ones, and receive the
        // first selected service or null.
        mServiceTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(final ListSelectionEvent pE)
            {
                pObs.serviceSelected(getSelectedService());
            }
        });
    }

    public ServiceFace getSelectedService()
    {
        return mServiceTable.getSelectedService();
    }

    public ServiceFace[] getSelectedServices()
    {
        return mServiceTable.getSelectedServices();
    }

    public void setServiceSelected(final ServiceFace pService)
    {
        mServiceTable.setSelectedService(pService);
    }

    interface SelectionObserver
    {
        void serviceSelected(ServiceFace pService);
    }
}
