package node.users.view;

import java.awt.Component;
import java.awt.MenuComponent;
import java.awt.event.ActionEvent;

import node.users.UsersAction;
import node.users.model.UserFace;

/** Events fired for user actions. */
public class UserEvents {

    /**
     * Id given to every UserEvent in place of ACTION_PERFORMED; paramString prints it as
     * USER_EVENT_ID.
     */
    private static final int USER_EVENT_ID = 2001;

    /** A base class for all user events. */
    @SuppressWarnings("serial")
    public abstract static class AbstractUserEvent extends ActionEvent {

        /** Constructor sets the action's command for the specified usersAction and uses current time for when. */
        public AbstractUserEvent(Object pSource, int pId, UsersAction pAction) {
            // The command is the enum constant's name, so it maps back with UsersAction.valueOf;
            // pAction must not be null. Modifiers are always 0.
            super(pSource, pId, pAction.name(), System.currentTimeMillis(), 0);
        }

        /** Return string describing this event for debugging, etc. */
        public String paramString() {
            String typeStr;

            // Only the two ids used here get a label; any other id prints as unknown type.
            switch (id) {
                case ActionEvent.ACTION_PERFORMED:
                    typeStr = "ACTION_PERFORMED";
                    break;
                case USER_EVENT_ID:
                    typeStr = "USER_EVENT_ID";
                    break;
                default:
                    typeStr = "unknown type";
            }

            return typeStr + ",cmd=" + getActionCommand() + ",when=" + getWhen();
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        public String toString() {

            // A named AWT component prints its name; an unnamed one, or a source that is no
            // component, prints through its own toString.
            String srcName = null;
            if (source instanceof Component) {
                srcName = ((Component) source).getName();
            } else if (source instanceof MenuComponent) {
                srcName = ((MenuComponent) source).getName();
            }
            return getClass().getName() + "[" + paramString() + "] on "
                    + (srcName != null ? srcName : source);
        }
    }

    /** UserEvent represents and Event for UserChanges */
    public static class UserEvent extends AbstractUserEvent {

        /** Constructor */
        public UserEvent(Object pSource, UsersAction pAction, UserFace pUserFace, String pUser) {
            // Every UserEvent uses USER_EVENT_ID, never ACTION_PERFORMED.
            super(pSource, USER_EVENT_ID, pAction);
            mUserFace = pUserFace;
            mUser = pUser;
        }

        /**
         * Getter for property userFace.
         * @return Value of property userFace.
         */
        public UserFace getUserFace() {
            return this.mUserFace;
        }

        /**
         * Getter for property user.
         * @return Value of property user.
         */
        public String getUser() {
            return this.mUser;
        }

        /**
         * Getter for property success.
         * @return Value of property success.
         */
        public boolean isSuccess() {
            return this.mSuccess;
        }

        /**
         * Setter for property success.
         * @param pSucess New value of property success.
         */
        public void setSuccess(boolean pSucess) {
            this.mSuccess = pSucess;
        }

        /* (non-Javadoc)
         * @see node.users.view.UserEvents.AbstractUserEvent#paramString()
         */
        public String paramString() {
            return super.paramString() + ", user= " + mUser;
        }

        private final UserFace mUserFace;
        private final String mUser;
        /**
         * The only mutable field; it stays false until setSuccess is called, so the result can be
         * recorded after the event is built.
         */
        private boolean mSuccess;

    }
}
