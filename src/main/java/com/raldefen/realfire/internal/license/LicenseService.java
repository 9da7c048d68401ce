/*
 * Singleton that runs the license lifecycle. It loads the stored license from the workspace, talks
 * to the license server, saves or deletes the license file, and derives the product edition.
 * checkLicense is the main path: it drops invalid or outdated licenses, then either recovers a
 * missing license through handleMissingLicense or verifies the existing one. Verification may
 * refresh from the server or open LicenseDialog. Each server response that carries a license goes
 * through applyResponse, which saves it and clears the in-memory copy so the next loadLicense
 * rereads the file. Outcomes are DialogResult values that tell callers whether to continue,
 * restart or exit.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.GetLicenseRequest;
import com.raldefen.license.common.license.LicenseResponse;
import com.raldefen.license.common.license.LicensedProduct;
import com.raldefen.license.common.license.NewLicenseRequest;
import com.raldefen.license.common.license.Product;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.license.common.license.UserLicense;
import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.common.widgets.DialogButton;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.license.model.NewLicense;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.restclient.UrlConstants;
import com.raldefen.realfire.internal.settings.LicenseSettings;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseService {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseService.class);
    
    public static final LicenseService INSTANCE = new LicenseService();
    
    /**
     * Despite its name this holds the URL constants; each server endpoint is looked up from it.
     */
    private UrlConstants restClient = UrlConstants.INSTANCE;
    private WorkspaceManager workspace = WorkspaceManager.instance;
    /**
     * Cached LicenseInfo. Null means not yet loaded or just cleared, and loadLicense then reads
     * the workspace again.
     */
    private LicenseInfo license;
    /**
     * edition is the effective edition with any override applied, while cachedEdition is derived
     * from the license alone. clearCache resets edition but not cachedEdition.
     */
    private ProductEdition edition;
    private ProductEdition cachedEdition;
    /**
     * Computed once from MachineId and sent with each server request.
     */
    private String installationId;
    
    private LicenseService() {
    }
    
    public LicenseInfo refreshLicense() {
        // The fetch comes before the delete, so if the request throws, the stored license is left
        // in place. After a not-found response the license stays deleted, and loadLicense then
        // reads the workspace again.
        LicenseResponse response = fetchLicenseFromServer();
        deleteLicense();
        
        if(!response.isNotFound()) {
            applyResponse(response);
        }
        
        return loadLicense();
    }
    
    private LicenseResponse fetchLicenseFromServer() {
        LOG.info("Fetching license from server...");
        return RestClient.instance.postAndParse(restClient.getLicenseUrl(),
                new GetLicenseRequest().setInstallationId(INSTANCE.getInstallationId()),
                LicenseResponse.class);
    }
    
    public LicenseInfo loadLicense() {
        // The workspace is read only when nothing is cached. A null read is not cached, so the
        // next call reads again.
        if(license == null) {
            UserLicense userLicense = workspace.readUserLicense();
            if(userLicense != null) {
                license = new LicenseInfo(userLicense);
            }
        }
        
        return license;
    }
    
    public void clearCache() {
        license = null;
        edition = null;
    }
    
    public DialogResult checkLicense() {
        try {
            // Invalid and outdated licenses are both deleted, which leaves license null so the
            // missing-license path runs.
            loadLicense();
            if(license != null && !license.isValid()) {
                deleteLicense();
            }
            if(license != null && license.isOutdated()) {
                deleteLicense();
            }
            
            if(license == null) {
                return handleMissingLicense();
            } else {
                // The expiry notice is shown only when verification ends with ok.
                DialogResult result = verifyLicense();
                if(result == DialogResult.ok) {
                    showExpiryWarning();
                }
                return result;
            }
        }
        catch(Throwable err) {
            // Any failure here, including network errors, is logged and shown in an error dialog
            // with Close and Network Config buttons, after which the JVM exits with status -1. The
            // Network Config handler returns false and the Close handler returns true.
            ErrorLogger.INSTANCE.logError("Error while initializing/verifying License.", err);
            List<DialogButton> buttons = Dtils.listOf(
                    new DialogButton("Close", arg -> true, true),
                    new DialogButton("Network Config", arg -> {
                        Preferences.openNetworkPreferencesPage();
                        return false;
                    }, false));
            Utils.showErrorWithItems("Error Initializing License", "Error while initializing/verifying the License. ["+err.getMessage()+"]. System will exit now. Please restart the application. If issue persists, please contact us at support@vendor.example", err, buttons);
            System.exit(-1);
            // Never reached, because System.exit does not return normally; it only completes the
            // method.
            return null;
        }
    }
    
    /**
     * Clearing all four flags lets each expiry notice show again; applyResponse calls this after
     * each server response.
     */
    public void resetTrialNotices() {
        LicenseSettings.instance.setExpiryNoticeOneDayShown(false);
        LicenseSettings.instance.setExpiryNoticeSevenDaysShown(false);
        LicenseSettings.instance.setExpiryNoticeFifteenDaysShown(false);
        LicenseSettings.instance.setExpiryNoticeThirtyDaysShown(false);
    }
    
    private void showExpiryWarning() {
        if(loadLicense().isFree()) {
            return;
        }
        
        // Each band shows its notice once until resetTrialNotices runs. For example, n = 5 falls
        // in the 7-day band, shows "about 5 days" and sets that flag, so a later n = 3 shows
        // nothing. An n of 1, 0 or below goes to the one-day band, and more than 30 shows nothing.
        int n = loadLicense().getDaysToExpire(); // Number of expiry days
        String msg = null;
        
        String app = INSTANCE.getAppName();
        String member = loadLicense().isTrial() ? "Trial license" : "license";
        
        if(n <= 1) {
            if(!LicenseSettings.instance.isExpiryNoticeOneDayShown()) {
                LicenseSettings.instance.setExpiryNoticeOneDayShown(true);
                msg = Utils.formatMessage("Your {0} edition {1} is going to expire in less than a day", app, member);
            }
        }
        else if(n <= 7) {
            if(!LicenseSettings.instance.isExpiryNoticeSevenDaysShown()) {
                LicenseSettings.instance.setExpiryNoticeSevenDaysShown(true);
                msg = Utils.formatMessage("Your {0} edition {1} is going to expire in about {2} days", app, member, n);
            }
        }
        else if(n <= 15) {
            if(!LicenseSettings.instance.isExpiryNoticeFifteenDaysShown()) {
                LicenseSettings.instance.setExpiryNoticeFifteenDaysShown(true);
                msg = Utils.formatMessage("Your {0} edition {1} is going to expire in about {2} days", app, member, n);
            }
        }
        else if(n <= 30) {
            if(!LicenseSettings.instance.isExpiryNoticeThirtyDaysShown()) {
                LicenseSettings.instance.setExpiryNoticeThirtyDaysShown(true);
                msg = Utils.formatMessage("Your {0} edition {1} is going to expire in about {2} days", app, member, n);
            }
        }
        
        // msg stays null when the band's notice was already shown or n is above 30.
        if(Dtils.isNotBlank(msg)) {
            new LicenseExpirationDialog(Utils.getModalShell(), msg).open();
        }
    }
    
    public void showLicenseDialog() {
        // Opened with isForce true. Unlike openLicenseDialog, this method acts on the result
        // itself by restarting or exiting the workbench.
        LicenseDialog dialog = new LicenseDialog(Utils.getModalShell(), true);
        dialog.open();
        
        DialogResult result = dialog.getResult();
        if(result == DialogResult.restart) {
            Utils.restartWorkbench();
        } else if(result == DialogResult.exit) {
            Utils.exitWorkbench();
        }
    }

    private DialogResult verifyLicense() {
        // A fetch that throws is swallowed. The cached license is then kept unless it is outdated,
        // in which case it is deleted and the missing-license path runs.
        if(license.needsRefresh()) {
            boolean valid = false;
            
            // Try to refresh from server
            try {
                LicenseResponse response = fetchLicenseFromServer();
                // Not-found means the server has no license for this installation.
                if(response.isNotFound()) {
                    return handleMissingLicense();
                }
                applyResponse(response);
                valid = true;
            }
            catch(Exception err) {
            }
            
            if(!valid && license.isOutdated()) {
                deleteLicense();
                return handleMissingLicense();
            }
        }
        
        // An expired license gets one refresh from the server. If it is still expired, the user
        // must act in LicenseDialog, and the dialog's result becomes this method's result.
        if(license.isExpired()) {
            refreshLicense();
            // License is null here when loadLicense found no stored license after the refresh.
            if(license == null) {
                return handleMissingLicense();
            }
            if(license.isExpired()) {
                return openLicenseDialog();
            }
        }
        return DialogResult.ok;
    }
    
    private DialogResult openLicenseDialog() {
        LicenseDialog dialog = new LicenseDialog(Utils.getModalShell(), false);
        dialog.open();
        // Returns whatever the user chose; the caller decides whether to restart or exit.
        return dialog.getResult();
    }

    /**
     * Returns null when the server accepted the request and its response was applied, and
     * otherwise the server's message; LicenseDialog treats a blank result as success.
     */
    public String requestNewLicense(NewLicense newLicense) {
        NewLicenseRequest request = new NewLicenseRequest();
        request.setInstallationId(getInstallationId());
        request.setFirstName(newLicense.getFirstName());
        request.setLastName(newLicense.getLastName());
        request.setEmail(newLicense.getEmail());
        request.setCompany(newLicense.getCompany());
        request.setVersion(AppInfo.VERSION_STRING);
        request.setIp(ErrorLogger.INSTANCE.getIpAddress());
        
        RuntimeInfo rt = RuntimeInfo.INSTANCE;
        request.setOsType(rt.getOsType().toString());
        request.setOsVersion(rt.getOsVersion());
        request.setOsArch(rt.getOsArch());
        
        LicenseResponse response = RestClient.instance.postAndParse(restClient.getNewLicenseUrl(), request, LicenseResponse.class);
        if(response.isValid()) {
            applyResponse(response);
            return null;
        } else {
            return response.getMessage();
        }
    }
    
    /**
     * A response without a license deletes the stored one. In both cases the cached license is
     * cleared, so the next loadLicense reads the file just written or removed.
     */
    private void applyResponse(LicenseResponse response) { 
        if(response != null && response.getLicense() != null) {
            workspace.saveLicense(response.getLicense());
        } else {
            deleteLicense();
        }
        
        license = null; //Force refresh
        resetTrialNotices();
    }
    
    private DialogResult handleMissingLicense() {         
        // The server is asked first, so a license already issued for this installation is restored
        // without user input.
        applyResponse(fetchLicenseFromServer());

        LicenseInfo licInfo = loadLicense();
        // A usable license yields ok, while an expired one sends the user to LicenseDialog.
        if(licInfo != null && !licInfo.isExpired()) {
            return DialogResult.ok;
        } else if(licInfo != null && licInfo.isExpired()) {
            return openLicenseDialog();
        }

        // With no license at all, the user fills in NewLicenseDialog, which can activate a key or
        // request a free license. Restart is returned whatever the user did there.
        NewLicense newLicense = new NewLicense();
        new NewLicenseDialog(Utils.getModalShell(), newLicense,
                () -> activateLicense(newLicense),
                () -> requestFreeLicense(newLicense)).open();
        return DialogResult.restart;
    }

    /**
     * Same null-or-message contract as requestNewLicense, but the request carries the license and
     * activation keys and goes to the activation endpoint.
     */
    public String activateLicense(NewLicense newLicense) {
        NewLicenseRequest request = new NewLicenseRequest()
                .setInstallationId(INSTANCE.getInstallationId())
                .setLicenseKey(newLicense.getLicenseKey())
                .setActivationKey(newLicense.getActivationKey())
                .setFirstName(newLicense.getFirstName())
                .setLastName(newLicense.getLastName())
                .setEmail(newLicense.getEmail());
        request.setVersion(AppInfo.VERSION_STRING);
        request.setIp(ErrorLogger.INSTANCE.getIpAddress());
        request.setLastName(newLicense.getLastName());
        request.setEmail(newLicense.getEmail());
        
        RuntimeInfo rt = RuntimeInfo.INSTANCE;
        request.setOsType(rt.getOsType().toString());
        request.setOsVersion(rt.getOsVersion());
        request.setOsArch(rt.getOsArch());
        
        LicenseResponse response = RestClient.instance.postAndParse(restClient.getActivateLicenseUrl(), request, LicenseResponse.class);
        if(response.isValid()) {
            applyResponse(response);
            return null;
        } else {
            return response.getMessage();
        }
    }
    
    /**
     * Asks the free-license endpoint for a license for the product, with the same null-or-message
     * contract. Used from NewLicenseDialog in handleMissingLicense.
     */
    private String requestFreeLicense(NewLicense newLicense) {
        NewLicenseRequest request = new NewLicenseRequest();
        request.setInstallationId(INSTANCE.getInstallationId());
        request.setFirstName(newLicense.getFirstName());
        request.setLastName(newLicense.getLastName());
        request.setCompany(newLicense.getCompany());
        request.setEmail(newLicense.getEmail());
        request.setProducts(Dtils.listOf(Product.realfire));
        request.setVersion(AppInfo.VERSION_STRING);
        request.setIp(ErrorLogger.INSTANCE.getIpAddress());
        
        RuntimeInfo rt = RuntimeInfo.INSTANCE;
        request.setOsType(rt.getOsType().toString());
        request.setOsVersion(rt.getOsVersion());
        request.setOsArch(rt.getOsArch());
        
        LicenseResponse response = RestClient.instance.postAndParse(restClient.getFreeLicenseUrl(), request, LicenseResponse.class);
        if(response.isValid()) {
            applyResponse(response);
            return null;
        } else {
            return response.getMessage();
        }
    }
    
    public void deleteLicense() {
        // A missing file is not an error, and the cache is cleared either way.
        File licFile = new File(workspace.getLicenseFilePath());
        if(licFile.exists()) {
            LOG.info("Deleting License...");
            FileUtils.deleteQuietly(licFile);
        }
        clearCache();
    }
    
    public String getLicenseKey() {
        LicenseInfo lic = loadLicense();
        return lic == null ? null : lic.getLicenseKey();
    }
    
    public String getInstallationId() {
        // Computed on first use and kept for the life of the singleton.
        if(installationId==null) {
            installationId = MachineId.getMachineId();
        }
        return installationId;
    }

    /**
     * Same effect as deleteLicense; LicenseDialog.confirmRefresh calls it before restarting.
     */
    public void removeLicense() {
        deleteLicense();
    }
    
    /**
     * Reads only the cached field and does not load, so it returns false until a license has been
     * loaded.
     */
    public boolean isTrial() {
        return license != null && license.isTrial();
    }
    
    public boolean isLicensed() {
        // True when no license is cached or the cached one reports itself as licensed; false only
        // for a cached license that is not licensed.
        return !(license != null && !license.isLicensed());
    }

    public String getAppName() {
        try {
            // Any failure while resolving the edition falls back to the bare application name.
            return "Realfire " + getEdition().getName();
        } catch(Exception err) {
            return "Realfire";
        }
    }
    
    public void setEdition(ProductEdition edition) {
        this.edition = edition;
    }
    
    /**
     * Lists the edition resolved from the license plus each lower tier; for example, professional
     * gives professional, essential and free. An edition outside these four gives an empty map.
     * Keys and values are the same names.
     */
    public Map<String,String> getAvailableEditions() {
        Map<String,String> editions = new HashMap<>();
        ProductEdition reaforceEdition = resolveEdition();
        if(reaforceEdition==ProductEdition.enterprise) {
            editions.put("enterprise", "enterprise");
            editions.put("professional", "professional");
            editions.put("essential", "essential");
            editions.put("free", "free");
        }
        if(reaforceEdition==ProductEdition.professional) {
            editions.put("professional", "professional");
            editions.put("essential", "essential");
            editions.put("free", "free");
        }
        if(reaforceEdition==ProductEdition.essential) {
            editions.put("essential", "essential");
            editions.put("free", "free");
        }
        if(reaforceEdition==ProductEdition.free) {
            editions.put("free", "free");
        }
        return editions;
    }
    
    public ProductEdition getEdition() {
        if(edition == null) {
            // A missing override, or one naming no ProductEdition constant, makes valueOf throw,
            // so tryOf yields null.
            ProductEdition debugEdition = Dtils.tryOf(() -> ProductEdition.valueOf(LicenseSettings.instance.getEditionOverride())).orElse(null);
            if(debugEdition == null) {
                edition = resolveEdition();
            } else if(getAvailableEditions().containsKey(debugEdition.name())) {
                edition = debugEdition;
            } else {
                edition = resolveEdition();
            }
        }
        return edition;
    }
    
    public ProductEdition resolveEdition() {
        // Once set, cachedEdition is reused even after clearCache. With no license, free is
        // returned without caching, so a license loaded later is still picked up.
        if(cachedEdition == null) {
            LicenseInfo licInfo = loadLicense();
            if(licInfo == null) {
                return ProductEdition.free;
            }
            
            // A trial license counts as enterprise.
            if(licInfo.isTrial()) {
                cachedEdition = ProductEdition.enterprise;
            } else {
                // Takes any product entry that matches either product constant; if none matches,
                // the edition is free.
                LicensedProduct reaforceEdition = licInfo.getProducts().stream()
                        .filter(licensed -> licensed.product==Product.realfire || licensed.product==Product.realforce)
                        .findAny()
                        .orElse(null);
                
                cachedEdition = reaforceEdition == null ? ProductEdition.free : reaforceEdition.edition;
            }
        }
        
        return cachedEdition;
    }
    
    public boolean isFreeEdition() {
        try {
            // Any error while getting the edition counts as free.
            return getEdition() == ProductEdition.free;
        } catch(Exception err) {
            LOG.warn("Exception while getting details of license if it is free.", err);
            return true;
        }
    }

    public boolean isPaid() {
        return !isFreeEdition();
    }
    
    public String getWindowTitle() {
        try {
            // The trial suffix comes from isTrial, which reads only the cached license.
            return getAppName() + " " + AppInfo.FULL_NAME + (INSTANCE.isTrial() ? " (Trial)" : "");
        }
        catch(Exception err) {
            LOG.error("Error getting window title", err);
            return "Realfire " + AppInfo.FULL_NAME;
        }
    }
}
