/*
 * Presentation model for editing a watch folder configuration, with a separate presentation model
 * for each nested section so the UI can bind to each section on its own. Validation results live
 * in two models: the main one combines the validator's messages for the current edit mode with any
 * messages from an attached service model, and a second holds the remote browsing check. The
 * constructor validates once, so both models hold results before first use, and callers re-run
 * updateValidationResult after edits. refreshBean refreshes the whole bean and then each section
 * model.
 */
package valdelin.model;

import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Drop;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.ErrorHandling;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.GrowingFile;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Meta;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Packages;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Regular;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.SourcePostProcessing;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Transport;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.WatchFolder;
import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Watchd;
import com.jgoodies.validation.ValidationMessage;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.util.DefaultValidationResultModel;

import model.PresentModel;

import node.rund.model.ServicePm;

public class WatchFolderPm extends PresentModel<WatchFolder> {

    /**
     * Selects the validator: CREATE uses the create instance, and any other mode uses the edit
     * instance.
     */
    private EditMode mEditMode;
    private final ValidationResultModel                       mValidationResultModel;
    private final ValidationResultModel                       mRemoteBrowsingValidation;
    private final PresentModel<Meta>                          mMeta;
    private final PresentModel<SourcePostProcessing>          mPostProcessing;
    private final PresentModel<Drop>                          mDrop;
    private final PresentModel<Packages>                      mPackages;
    private final PresentModel<Watchd>                        mWatchd;
    private final PresentModel<Transport>                     mTransport;
    private final PresentModel<ErrorHandling>                 mTransportErrorHandling;
    private final PresentModel<ErrorHandling.File>            mTransportErrHandFile;
    private final PresentModel<ErrorHandling.Drop>            mTransportErrHandDrop;
    private final PresentModel<Regular>                       mRegular;
    private final PresentModel<GrowingFile>                   mGrowingFile;
    /**
     * Optional; while null, validation covers only the watch folder itself.
     */
    private ServicePm                                         mService;

    /**
     * Each section model is built from the bean's nested getters, so the post-processing,
     * transport and error-handling objects must all be non-null here.
     */
    public WatchFolderPm(WatchFolder pWatchFolder, EditMode pEditMode) {
        super(pWatchFolder);
        if (pEditMode == null) {
            throw new IllegalArgumentException("Null edit mode not allowed.");
        }
        mEditMode = pEditMode;

        mMeta            = new PresentModel<Meta>(pWatchFolder.getMeta());
        mPostProcessing  = new PresentModel<SourcePostProcessing>(pWatchFolder.getPostProcessing().getSource());
        mDrop            = new PresentModel<Drop>(pWatchFolder.getDrop());
        mTransport       = new PresentModel<Transport>(pWatchFolder.getTransport());
        mWatchd          = new PresentModel<Watchd>(pWatchFolder.getWatchd());

        // The file and drop error-handling models wrap children of the same error-handling object,
        // so they edit the same tree that this model wraps.
        mTransportErrorHandling  = new PresentModel<ErrorHandling>(pWatchFolder.getTransport().getErrorHandling());
        mTransportErrHandFile    = new PresentModel<ErrorHandling.File>(pWatchFolder.getTransport().getErrorHandling().getFile());
        mTransportErrHandDrop    = new PresentModel<ErrorHandling.Drop>(pWatchFolder.getTransport().getErrorHandling().getDrop());

        mRegular                 = new PresentModel<Regular>(pWatchFolder.getTransport().getRegular());
        mGrowingFile             = new PresentModel<GrowingFile>(pWatchFolder.getTransport().getGrowingFile());
        mPackages                = new PresentModel<Packages>(pWatchFolder.getPackages());
        mValidationResultModel   = new DefaultValidationResultModel();
        mRemoteBrowsingValidation= new DefaultValidationResultModel();
        // mService is still null here, so the first result holds only the validator's messages,
        // e.g. a watch folder with no name yields just the validator's complaints.
        updateValidationResult();
    }

    @Override
    public void refreshBean() {
        // The base call refreshes only the top-level bean; each section has its own model, so each
        // must be refreshed here too or its bindings would show stale values.
        super.refreshBean();
        getWatchd().refreshBean();
        getMeta().refreshBean();
        getPostProcessing().refreshBean();
        getDrop().refreshBean();
        getTransport().refreshBean();
        getTransportErrorHandling().refreshBean();
        getTransportFileErrorHandling().refreshBean();
        getTransportDropErrorHandling().refreshBean();
        getRegular().refreshBean();
        getGrowingFile().refreshBean();
        getPackages().refreshBean();
    }

    public PresentModel<Meta> getMeta() {
        return mMeta;
    }

    public PresentModel<SourcePostProcessing> getPostProcessing() {
        return mPostProcessing;
    }

    public PresentModel<Drop> getDrop(){
        return mDrop;
    }

    public PresentModel<Watchd> getWatchd(){
        return mWatchd;
    }

    public PresentModel<Transport> getTransport(){
        return mTransport;
    }

    public PresentModel<ErrorHandling> getTransportErrorHandling(){
        return mTransportErrorHandling;
    }

    public PresentModel<ErrorHandling.File> getTransportFileErrorHandling(){
        return mTransportErrHandFile;
    }

    public PresentModel<ErrorHandling.Drop> getTransportDropErrorHandling(){
        return mTransportErrHandDrop;
    }

    public PresentModel<Regular> getRegular(){
        return mRegular;
    }

    public PresentModel<GrowingFile> getGrowingFile(){
        return mGrowingFile;
    }

    public PresentModel<Packages> getPackages() {
        return mPackages;
    }

    public ValidationResultModel getValidationResultModel() {
        return mValidationResultModel;
    }

    public ValidationResultModel getRemoteBrowsingValidation() {
        return mRemoteBrowsingValidation;
    }

    public ServicePm getService() {
        return mService;
    }

    public void setService(ServicePm pService) {
        this.mService = pService;
    }

    private void duplicatePorts() {
        getBean().getTransport().getGrowingFile().setTcpPort(getBean().getTransport().getRegular().getTcpPort());
        getBean().getTransport().getGrowingFile().setUdpPort(getBean().getTransport().getRegular().getUdpPort());
    }

    private void dump(ValidationResult result) {
        System.out.println("WatchFolderPm.updateValidationResult: " + result.getMessagesText() );
        System.out.println("name: " + getBean().getMeta().getName());
        System.out.println("src: " + getBean().getSource());
        System.out.println("target: " + getBean().getTarget());

        System.out.println("reg-tcp: " + getBean().getTransport().getRegular().getTcpPort());
        System.out.println("reg-udp: " + getBean().getTransport().getRegular().getUdpPort());
        System.out.println("gro-tcp: " + getBean().getTransport().getGrowingFile().getTcpPort());
        System.out.println("gro-udp: " + getBean().getTransport().getGrowingFile().getUdpPort());
    }

    public EditMode getEditMode() {
        return mEditMode;
    }

    private WatchFolderValidator getValidator() {
        // Compared by identity, so a null mode would pick the edit validator, but the constructor
        // rejects null.
        return (mEditMode == EditMode.CREATE) ? WatchFolderValidator.CREATE_INSTANCE : WatchFolderValidator.EDIT_INSTANCE;
    }

    /**
     * @return a fully collected validation result.
     */
    public ValidationResult prepareValidationResult(){
        // Returns a fresh result each call; the two validation models are left unchanged until an
        // update method stores it.
        ValidationResult result = getValidator().validate(getBean());
        if( mService != null ) {
            // Calls the service model's own updateValidationResult and copies its messages into
            // this result, so service errors show up in the watch folder's message list.
            result.addAll(mService.updateValidationResult().getResult().getMessages());
        }
        return result;
    }

    /**
     * Updates the validation result to eventually recognize any other Meta message.  
     * @return validationResultModel
     */
    public ValidationResultModel updateValidationResult(ValidationMessage pMsg){
        ValidationResult result = prepareValidationResult();
        // A null message adds nothing, so this overload then behaves like the no-argument one.
        if( pMsg != null ) {
            result.add(pMsg);
        }      
        mValidationResultModel.setResult(result);
        // The remote browsing check runs separately and never includes pMsg or the service
        // messages.
        result = getValidator().validateRemoteBrowsing(getBean());
        mRemoteBrowsingValidation.setResult(result);
        // Returns the main model, not the remote browsing one, which callers fetch with
        // getRemoteBrowsingValidation.
        return mValidationResultModel;
    }
    
    public ValidationResultModel updateValidationResult() {
        // Same steps as the overload above without an extra message; it is also what the
        // constructor calls.
        ValidationResult result = prepareValidationResult();
        mValidationResultModel.setResult(result);
        result =  getValidator().validateRemoteBrowsing(getBean());
        mRemoteBrowsingValidation.setResult(result);
        return mValidationResultModel;
    }


    
}
