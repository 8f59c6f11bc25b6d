/*
 * Keys for the services controller's action map, one per command.
 */
package node.rund;

public enum ServicesAction {
   GET_ALL_SERVICES,
   CREATE_SERVICE,
   SAVE_SERVICE,
   EDIT_SERVICE,
   UPDATE_SERVICE,
   DELETE_SERVICE
}
