/*
 * Defines the ActionEvent subclasses used to pass service actions to Action handlers. Every event
 * carries the id ACTION_PERFORMED + 1000, and its command is the name of its ServicesAction.
 * ServiceEvent takes the service face and service into a handler, and the handler reports back on
 * the same object through setSuccess, setService and setCreatedServices. EditServiceDialog, for
 * example, calls the action's actionPerformed with such an event and then returns isSuccess.
 * SelectFirstService carries only its source and action.
 */
package node.rund.view;

import com.valrinex.sdk.nodecommand.services.rund.model.Service;

import java.awt.Component;
import java.awt.MenuComponent;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import node.rund.ServicesAction;
import node.rund.model.ServiceFace;

public class ServiceEvents {
    /**
     * Event id of the service events.
     */
    private static final int SERVICE_EVENT_ID = ActionEvent.ACTION_PERFORMED + 1000;

    /**
     * Abstract class to be inherited by other events. Provides common infrastructure to include
     * a text string of parameters and overridden toString method.
     */
    public static abstract class AbstractServiceEvent extends ActionEvent {
        /**
         * Constructs a AbstractServiceEvent object with the specified source object and type
         * @param pSource the object where the event originated.
         * @param pId the event type id
         * @param pAction the command characterizing the service action
         */
        public AbstractServiceEvent(Object pSource, int pId, ServicesAction pAction) {
            // The command string is the enum constant's name, for example "SAVE_SERVICE". The
            // timestamp is the current time and the modifiers are 0.
            super(pSource, pId, pAction.name(), System.currentTimeMillis(), 0);
        }
    
        @Override
        public String paramString() {
            String typeStr;
            // The label is chosen by id: ACTION_PERFORMED, the service id, or "unknown type" for
            // any other value.
            switch (id) {
            case ACTION_PERFORMED:  typeStr = "ACTION_PERFORMED"; break;
            case SERVICE_EVENT_ID:  typeStr = "POLICY_EVENT_ID"; break;
            default:                typeStr = "unknown type";
            }
            return typeStr + ",cmd=" + getActionCommand() + ",when=" + getWhen();
        }
    
        @Override
        public String toString() {
            // The name of an AWT Component or MenuComponent source is shown when it has one.
            // Otherwise the source's own string form is used.
            String srcName = null;
            if (source instanceof Component) {
                srcName = ((Component)source).getName();
            } else if (source instanceof MenuComponent) {
                srcName = ((MenuComponent)source).getName();
            }
            return getClass().getName() + "[" + paramString() + "] on " + (srcName != null? srcName : source);
        }
    }

    public static class ServiceEvent extends AbstractServiceEvent {
    
        private final ServiceFace mServiceFace;
        private Service            mService;
        /**
         * This stays false unless a handler calls setSuccess(true), so a handler that never sets
         * it makes the caller treat the action as failed.
         */
        private boolean mSuccess;
        /**
         * This stays null until a handler supplies the created services.
         */
        private ArrayList<ServiceFace> mCreatedServices;

        public ServiceEvent(Object pSource, ServicesAction pAction, ServiceFace pServiceFace, Service pService) {
            super(pSource, SERVICE_EVENT_ID , pAction);
            mServiceFace = pServiceFace;
            mService = pService;
        }
        
        
        public ServiceFace getServiceFace() {
            return mServiceFace;
        }
        
        public Service getService() {
            return mService;
        }
         
        /**
         * A handler can replace the service, for example with the stored result.
         */
        public void setService(Service pService) {
            mService = pService;
        }

        public boolean isSuccess() {
            return mSuccess;
        }

        public void setSuccess(boolean pSucess) {
            mSuccess = pSucess;
        }


        public ArrayList<ServiceFace> getCreatedServices() {
            return mCreatedServices;
        }


        public void setCreatedServices(ArrayList<ServiceFace> pCreatedServices) {
            mCreatedServices = pCreatedServices;
        }


        @Override
        public String paramString() {
            // This needs a non-null service, because its id is read to append to the text.
            return super.paramString() + ", service= " + mService.getId(); 
        }    
    }
    
    public static class SelectFirstService extends AbstractServiceEvent {
        public SelectFirstService(Object pSource, ServicesAction pAction) {
            super(pSource, SERVICE_EVENT_ID, pAction);
        }
    }

}
