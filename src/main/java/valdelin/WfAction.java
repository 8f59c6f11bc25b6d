package valdelin;

/**
 * Watch folder actions. Actions are generally named in terms of what the forms do, not in terms
 * of API calls. E.g. SEARCH_FILES is the act of filling the right hand side with a filtered list
 * of files, while OPEN_SEARCH_FILES is the form change event that shifts focus to search files.
 */
public enum WfAction
{
   /** Used to build the enabled actions queue: no actions allowed until we establish a connection. */
   DISCONNECT,

   /** Open the form to create a new watch folder. */
   CREATE,

   /** Open the form to edit the watch folder. */
   EDIT,

   /** User hit cancel on the edit panel. */
   CANCEL_EDIT,

   /** Save the POST to create a new watch folder . */
   SAVE_CREATE,

   /** Save the PUT to edit an existing watch folder.  */
   SAVE_EDIT,

   /** Save the DELETE command */
   DELETE,

   /** Get all the watch folders after an initial connection. */
   GET_ALL,

   /** Action used to force a refresh of selected watch folder indexer info and basic status. */
   REFRESH,

   /** Retry a drop. */
   RETRY_DROP,

   /** Context on the right hand side is the right hand side split pane, left is the drop set. */
   OPEN_SEARCH_FILES,

   /** Search files button press. */
   SEARCH_FILES,

   /** Starts the admin services. */
   START_ADMIN_SERVICES
}
