/*
 * Drives a Swing table of node services. A map of actions keyed by ServicesAction loads, creates,
 * edits, saves and deletes services through the Rund API and keeps the table model in step.
 * Loading filters by the optional service-type list and posts the table update to the event
 * thread. The create and edit actions open a dialog that fires SAVE_SERVICE or UPDATE_SERVICE with
 * a ServiceEvent; saving then starts a background thread that re-reads services until they settle
 * or the time limit passes.
 */
package node.rund;

import solrafen.frameworks.ui.view.ViewUtils;
import solrafen.frameworks.util.clock.Chrono;

import com.valrinex.sdk.nodecommand.exception.NodeApiException;
import com.valrinex.sdk.nodecommand.services.accessControl.AccessControl;
import com.valrinex.sdk.nodecommand.services.rund.Rund;
import com.valrinex.sdk.nodecommand.services.rund.ServiceType;
import com.valrinex.sdk.nodecommand.services.rund.model.Configuration;
import com.valrinex.sdk.nodecommand.services.rund.model.RunAs;
import com.valrinex.sdk.nodecommand.services.rund.model.Service;
import com.valrinex.sdk.nodecommand.services.rund.model.ServiceState;
import com.valrinex.sdk.nodecommand.services.valdelin.ValdeLin;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import node.NodeConnector;
import node.NodeServiceController;
import node.rund.model.ServiceFace;
import node.rund.model.ServiceTableModel;
import node.rund.view.EditServiceDialog;
import node.rund.view.ServiceEvents;
import node.rund.view.ServicesView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Icons;

public class ServicesController extends NodeServiceController {

   private static final Logger LOGGER = LoggerFactory.getLogger(ServicesController.class);
   
   private final ServiceTableModel mTableModel = new ServiceTableModel();
   /**
    * Filled once in the constructor and shared with the view and dialogs, which look up actions by
    * key.
    */
   private final Map<ServicesAction,Action> mActionMap = new HashMap<>();
   private final boolean mAdmin;

   private ServicesView mServicesView;   
   /**
    * Null means every type is shown; otherwise only the listed types pass acceptService.
    */
   private ServiceType[] mServiceTypes;
   /**
    * Set on the first ensureFirstDisplay call, so the initial load is queued only once.
    */
   private boolean mHasShown;
               
   public ServicesController(Frame pOwner, NodeConnector pNodeConnector, boolean pAdmin) {
      super(pOwner, pNodeConnector);
      mAdmin = pAdmin;
      configureActions();
   }
      
   private void configureActions() {
      mActionMap.put(ServicesAction.GET_ALL_SERVICES, new GetAllServicesAction());
      mActionMap.put(ServicesAction.CREATE_SERVICE, new CreateServiceAction());
      mActionMap.put(ServicesAction.EDIT_SERVICE, new EditServiceAction());
      mActionMap.put(ServicesAction.DELETE_SERVICE, new DeleteServiceAction());
      mActionMap.put(ServicesAction.SAVE_SERVICE, new SaveServiceAction(true));
      mActionMap.put(ServicesAction.UPDATE_SERVICE, new SaveServiceAction(false));
      // Without admin rights, all six actions start disabled, which also stops ensureFirstDisplay
      // from loading.
      if (!mAdmin) {
         for (Action ac : mActionMap.values()) {
            ac.setEnabled(false);
         }
      }
   }
   
   /**
    * Edit and delete are enabled only while a row is selected; getView builds the view if it
    * doesn't exist yet.
    */
   private void updateActions() {
      boolean on = getView().getSelectedService() != null;
      mActionMap.get(ServicesAction.EDIT_SERVICE).setEnabled(on);
      mActionMap.get(ServicesAction.DELETE_SERVICE).setEnabled(on);
   }
      
   /**
    * Returns null when the connector is offline or the API lookup fails, the latter after showing
    * an error, so every caller checks for null.
    */
   Rund getRund() {
      if (getNodeConnector().isConnected()) {
         try {
            return getNodeConnector().getRund();
         } catch (NodeApiException e) {
            handleError("node.api.error.title", e);
         }
      }
      return null;
   }
   
   private void handleError(String pTitleKey, Throwable pT) {
      handleError(LOGGER, mServicesView, Messages.getString(pTitleKey), pT);
   }

   public void setServiceTypes(ServiceType... pServiceTypes) {
      mServiceTypes = pServiceTypes;
   }
   
   private boolean acceptService(Service pService) {
      if (mServiceTypes == null) {
         return true;
      }
      for (ServiceType type : mServiceTypes) {
         if (type == pService.getConfiguration().getType()) {
            return true;
         }
      }
      return false;
   }
   
   @Override
   protected JComponent getMainView() {
      return mServicesView;
   }

   /**
    * Built lazily on the first call with the shared model and action map.
    */
   public ServicesView getView() {
       if (mServicesView == null) {
           mServicesView = new ServicesView(mTableModel, mActionMap);
       }
       mServicesView.setEditOnDoubleClick();
       return mServicesView;
   }
   
   /**
    * Queues the first load on the event thread with a SelectFirstService event, so the first row
    * is selected once the data arrives.
    */
   @Override
   public void ensureFirstDisplay() {
      if (!mHasShown) {
         mHasShown = true;
         SwingUtilities.invokeLater(() -> {
            Action ac = mActionMap.get(ServicesAction.GET_ALL_SERVICES);
            if (ac.isEnabled()) {
               ac.actionPerformed(new ServiceEvents.SelectFirstService(this, ServicesAction.GET_ALL_SERVICES));
            }
         });
      }
   }
   
   /**
    * Needs the view to exist, so getView must have been called first.
    */
   public void setServices(ServiceFace[] pServices) {
      mTableModel.update(pServices);
      mServicesView.repaint();
   }
    
   boolean confirmDelete(ServiceFace... pSer) {
      if (pSer == null) {
         return false;
      }
      // For example, three selected services produce the multiple-question text with 3 filled in,
      // while one uses the single text. Only a Yes answer confirms.
      String msg = pSer.length > 1 ? Messages.getMessage("api.delete.question.multiple", pSer.length) : Messages.getString("api.delete.question.single");
      if (JOptionPane.showConfirmDialog(mServicesView, msg, Messages.getString("api.confirm.deletion.dialog.title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
         return false;
      }
      return true;
   }
   
   /**
    * True only when the filter holds exactly one entry, WATCHFOLDERD; the create dialog receives
    * this as a restriction.
    */
   boolean isWatchFolderdOnly() {
      return mServiceTypes != null && mServiceTypes.length == 1 && mServiceTypes[0] == ServiceType.WATCHFOLDERD;
   }
   
   private abstract class AbstractServicesAction extends AbstractAction {
      
        /**
         * With an icon, the action shows only the icon and no name text; the text key is used only
         * when no icon is given, while the tooltip is always set.
         */
        AbstractServicesAction(String pTextKey, String pTooltipKey, Icon pIcon, Icon pRolloverIcon) {
            if (pIcon != null) {
                putValue(Action.SMALL_ICON, pIcon);
            } else {
                putValue(Action.NAME, Messages.getString(pTextKey));
            }
            putValue(Action.SHORT_DESCRIPTION, Messages.getString(pTooltipKey));
            if (pRolloverIcon != null) {
               putValue("RolloverIcon", pRolloverIcon);
            }
        }
        
        /**
         * Returns whether the event is of the given class and logs a warning when it isn't, so
         * actions fired without a service payload do nothing.
         */
        protected boolean isServiceEvent(Class<?> pClass, String pAction, ActionEvent pE) {
            if (!pClass.isInstance(pE)) {
                LOGGER.warn("Action [" + pAction + "] called without service [" + pE + "]");
                return false;
            }
            return true;
        }     

        protected boolean isServiceEvent(String pAction, ActionEvent pE) {
           return isServiceEvent(ServiceEvents.ServiceEvent.class, pAction, pE);
        }
   }
   
   private class GetAllServicesAction extends AbstractServicesAction {
      
      GetAllServicesAction() {
         super("services.action.get-all", "services.action.get-all.tooltip",
                 Icons.getIcon("toolbarRefresh.png"), Icons.getIcon("toolbarRefreshRollover.png"));
      }

      @Override
      public void actionPerformed(ActionEvent pE) {
        // The getAll call runs inside an ApiAction; building the faces and updating the model,
        // view and action states is posted to the event thread.
        final Rund api = getRund();
        if (api != null) {
           try {
              ApiAction action = new ApiAction() {

                 @Override
                 protected void doApiAction() throws Exception {
                    final Service[] alls = api.getAll();
                    Runnable r = new Runnable() {

                       @Override
                       public void run() {
                          List<ServiceFace> svcs = new ArrayList<>(alls.length);
                          for (int i=0; i<alls.length; i++) {
                             // Services whose type is outside the filter are dropped here.
                             if (acceptService(alls[i])) {
                                ServiceFace wff = new ServiceFace(alls[i]);
                                svcs.add(wff);
                             }
                          }
                          mTableModel.update(svcs.toArray(new ServiceFace[svcs.size()]));
                          mServicesView.repaint();
                          updateActions();
                          // Only the initial-load event asks for the first row to be selected.
                          if (pE instanceof ServiceEvents.SelectFirstService) {
                             getView().selectFirst();
                          }
                       }
                    };
                    SwingUtilities.invokeLater(r);
                 }
                 
              };
              action.callApi();
           } catch (Exception e) {
              handleError("services.get-all.error.title", e);
           }
        }
      }
   }
   
   private class DeleteServiceAction extends AbstractServicesAction {

      DeleteServiceAction() {
         super("services.action.delete", "services.action.delete.tooltip", 
            Icons.getIcon("toolbarRemove.png"), Icons.getIcon("toolbarRemoveRollover.png"));
      }
      
      /**
       * Deletes the service's access-control resource; failures are only logged.
       */
      private void updateResource(ServiceFace pService) throws Exception {
         Service serv = pService.getService();
         String resourceId = ValdeLin.Arn.createWfServiceArn(serv.getConfiguration().getType(), serv.getId());
         try {
            AccessControl api = getNodeConnector().getAccessControl();
            api.deleteResource(resourceId);
         } catch (Exception e) {
            String err = "Could not remove resource [" + resourceId + "], error: " + e;
            LOGGER.error(err);
            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("Stack trace for " + e, e);
            }
         }
      }

      @Override
      public void actionPerformed(ActionEvent pE) {
         ServiceFace[] wfcs = mServicesView.getSelectedServices();
         // Nothing happens when no rows are selected or the user declines.
         if (wfcs == null || !confirmDelete(wfcs)) {
            return;
         }
         Rund api = getRund();
         if (api != null) {
             try {
                // Each row is removed from the table whether or not the node found it; a not-found
                // result shows an error, but the loop continues. An exception stops the loop and
                // leaves earlier deletions applied, and the finally block resets edit and delete
                // enablement.
                for (ServiceFace wfc : wfcs) {
                   boolean deleted = api.delete(wfc.getService().getId());
                   mTableModel.remove(wfc);
                   if (!deleted) {
                       ViewUtils.logAndShowError(LOGGER, mServicesView, Messages.getMessage("node.api.delete.not-found", wfc.getService().getId()));
                   }
                }
            } catch (Exception e) {
                handleError("node.api.error.title", e);
            } finally {
               updateActions();
            }
         }
      }
   }
   
   private class CreateServiceAction extends AbstractServicesAction {
      
      CreateServiceAction() {
         super("services.action.create", "services.action.create.tooltip",
                 Icons.getIcon("toolbarAdd.png"), Icons.getIcon("toolbarAddRollover.png"));
      }

      @Override
      public void actionPerformed(ActionEvent pE) {
        // Both service arguments are null for a new service; the last argument restricts the
        // dialog to WATCHFOLDERD when the filter calls for it.
        EditServiceDialog dlg = new EditServiceDialog(ViewUtils.getActiveWindow(), mActionMap, null, null, isWatchFolderdOnly());
        dlg.setVisible(true);
      }
   }

   private class EditServiceAction extends AbstractServicesAction {
      
      EditServiceAction() {
         super("services.action.edit", "services.action.edit.tooltip",
                 Icons.getIcon("toolbarEdit.png"), Icons.getIcon("toolbarEditRollover.png"));
      }

      @Override
      public void actionPerformed(ActionEvent pE) {
         final ServiceFace service = mServicesView.getSelectedService();
         if (service == null) {
            return;
         }
        // The dialog edits a copy, so Cancel leaves the row as the node has it.
        Configuration conf = service.getService().getConfiguration();
        RunAs runAs = conf.getRunAs() == null ? null : new RunAs(conf.getRunAs().getUser(), conf.getRunAs().getPass());
        Service copy = Service.builder().withConfiguration(Configuration.builder().withType(conf.getType())
                .withRunAs(runAs).setEnabled(conf.isEnabled()).build()).build();
        // The copy keeps the original id, so the later update targets the same service.
        copy.setId(service.getService().getId());
        EditServiceDialog dlg = new EditServiceDialog(ViewUtils.getActiveWindow(), mActionMap, service, copy, false);
        dlg.setVisible(true);
      }
   }

   private class SaveServiceAction extends AbstractServicesAction {
      
      /**
       * True for SAVE_SERVICE, which creates; false for UPDATE_SERVICE, which updates an existing
       * service.
       */
      private final boolean mCreate;
      
      SaveServiceAction(final boolean pCreate) {
         super("services.action.save", "services.action.save.tooltip", null, null);
         mCreate = pCreate;
      }
         
      /**
       * Creates without waiting, so the event thread isn't blocked; the background refresher
       * tracks state instead. The event's service is replaced by the created one, so later lookups
       * use the new id.
       */
      boolean create(final ServiceEvents.ServiceEvent pEv) {
         try {
            Service serv = pEv.getService();
            ArrayList<ServiceFace> list = new ArrayList<>();
            ServiceFace pf = ServiceHelper.create(getNodeConnector(), serv, list, false);
            pEv.setService(pf.getService());
            pEv.setCreatedServices(list);
            // More than one entry means a WATCHD was created alongside. Each entry is added only
            // if it passes the filter, so a WATCHFOLDERD-only view hides the WATCHD. A single
            // created service is added without filtering.
            if (list.size() > 1) {
               for (ServiceFace s : list) {
                  if (acceptService(s.getService())) {
                     mTableModel.add(s);
                  }
               }
            } else {
               mTableModel.add(pf);
            }
            return true;
         } catch (Exception e) {
            handleError("node.api.error.title", e);
            return false;
         }
      }
      
      /**
       * Sends the new configuration and re-reads the service, then stores it in the event's face
       * when one is present, or else in the table row with the same id.
       */
      boolean update(Rund api, final ServiceEvents.ServiceEvent pEv) {
         Service service = pEv.getService();
         try {
            api.update(service.getId(), service.getConfiguration());
            Service serv = api.get(service.getId());
            if (pEv.getServiceFace() != null) {
               pEv.getServiceFace().setService(serv);
            } else {
               mTableModel.update(service.getId(), serv);
            }
            return true;
         } catch (Exception e) {
            handleError("node.api.error.title", e);
            return false;
         }
      }
      
      /**
       * Create always sets the created list, so the first branch serves updates and checks the
       * edited face. In the loop, filtered-out services are skipped; for example, a WATCHD still
       * starting does not hold back a WATCHFOLDERD-only view.
       */
      boolean allServicesFinalState(final ServiceEvents.ServiceEvent pEv) {
         if (pEv.getCreatedServices() == null) {
            return ServiceState.isFinal(pEv.getServiceFace().getService().getState());
         }
         for (ServiceFace sf : pEv.getCreatedServices()) {
            if (!acceptService(sf.getService())) {
               continue;
            }
            if (!ServiceState.isFinal(sf.getService().getState())) {
               return false;
            }
         }
         return true;
      }
      
      /**
       * Runs on a separate thread. Each round first sleeps for the refresh pause, re-reads the
       * event's service and, when more than one was created, every created service, then posts a
       * repaint. It ends when allServicesFinalState holds or the maximum wait is exceeded; any API
       * failure ends it with a warning.
       */
      void updateServiceViewLater(final Rund api, final ServiceEvents.ServiceEvent pEv) {
         Runnable r = new Runnable() {
         
            @Override
            public void run() {
               try {
                  Service serv = null;
                  Chrono chrono = new Chrono();
                  do {
                     try {
                       Thread.sleep(ServiceHelper.WAIT_BETWEEN_REFRESH);
                     } catch (Exception ee) {
                     }
                     serv = api.get(pEv.getService().getId());
                     if (pEv.getServiceFace() != null) {
                       pEv.getServiceFace().setService(serv);
                     } else {
                       mTableModel.update(pEv.getService().getId(), serv);
                     }
                     if (pEv.getCreatedServices() != null && pEv.getCreatedServices().size() > 1) {
                        for (ServiceFace sf : pEv.getCreatedServices()) {
                           Service s = api.get(sf.getService().getId());
                           sf.setService(s);
                        }
                     }
                     SwingUtilities.invokeLater(() -> mServicesView.repaint());
                  } while (!allServicesFinalState(pEv) && chrono.elapsedMillis() <= ServiceHelper.STATUS_REFRESH_MAX_WAIT);
               } catch (Exception e) {
                  String msg = "Error refreshing service [" + pEv.getService().getId() + "]: " + e;
                  LOGGER.warn(msg);
                  if (LOGGER.isDebugEnabled()) {
                     LOGGER.debug("Stack trace for: " + msg, e);
                  }
               }
            }
         };
         Thread t = new Thread(r, "service-updater");
         t.start();
      }
      
      @Override
      public void actionPerformed(ActionEvent pE) {
         // Ignores events that are not ServiceEvents or that carry no service.
         if (!isServiceEvent("save", pE)) {
            return;
         }
         ServiceEvents.ServiceEvent ev = (ServiceEvents.ServiceEvent) pE;
         if (ev.getService() == null) {
            return;
         }
         Rund api = getRund();
         boolean success = false;
         if (api != null) {
            if (mCreate) {
               success = create(ev);
            } else {
               success = update(api, ev);
            }
            updateActions();
            if (success) {
               mServicesView.revalidate();
               mServicesView.repaint();
               updateServiceViewLater(api, ev);
            }
        }
        // Reported back on the event; false when the API is unavailable or when the create or
        // update failed.
        ev.setSuccess(success);
      }
   }
}
