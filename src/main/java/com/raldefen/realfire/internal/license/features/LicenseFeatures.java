package com.raldefen.realfire.internal.license.features;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.license.LicenseInfo;
import com.raldefen.realfire.internal.license.LicenseService;

/**
 * What the current licence allows: every feature check asks for a valid licence and, where the
 * feature needs one, a minimum edition (free < essential < professional < enterprise).
 */
public class LicenseFeatures {

	public static final LicenseFeatures INSTANCE = new LicenseFeatures();

	/** Records a query result may hold in the Free edition. */
	private static final int FREE_RECORD_LIMIT = 50000;

	private LicenseFeatures() {
	}

	/** A licence is stored and has not expired. */
	public boolean isLicensed() {
		LicenseInfo license = LicenseService.INSTANCE.loadLicense();
		return license != null && !license.isExpired();
	}

	private boolean hasEdition(ProductEdition edition) {
		return isLicensed() && LicenseService.INSTANCE.getEdition().ordinal() >= edition.ordinal();
	}

	public boolean isFree() {
		return !isEssentialPlus();
	}

	public boolean isEssentialPlus() {
		return hasEdition(ProductEdition.essential);
	}

	public boolean isProfessionalPlus() {
		return hasEdition(ProductEdition.professional);
	}

	public boolean isEnterprise() {
		return hasEdition(ProductEdition.enterprise);
	}

	public void requireLicense() {
		if (!isLicensed()) {
			throw new LicenseException("A valid Realfire license is required. Please activate or renew your license.");
		}
	}

	public void requireEssentialPlus(String feature) {
		require(ProductEdition.essential, feature, "Essential+ editions");
	}

	public void requireProfessionalPlus(String feature) {
		require(ProductEdition.professional, feature, "Professional+ editions");
	}

	public void requireEnterprise(String feature) {
		require(ProductEdition.enterprise, feature, "Enterprise edition");
	}

	private void require(ProductEdition edition, String feature, String editions) {
		requireLicense();
		if (!hasEdition(edition)) {
			throw new LicenseException(feature + " feature is available in " + editions);
		}
	}

	/** How many items a per-user list (history, favorites, saved scripts...) may keep: none in Free. */
	public int getItemLimit() {
		return isEssentialPlus() ? Integer.MAX_VALUE : 0;
	}

	public int getRecordLimit() {
		return isEssentialPlus() ? Integer.MAX_VALUE : FREE_RECORD_LIMIT;
	}

	public boolean isBatchFetchAllowed() {
		return isEssentialPlus();
	}

	/** Fails when the records already loaded reach the edition's record limit. */
	public void checkRecordLimit(int loadedRecords) {
		requireLicense();
		if (loadedRecords >= getRecordLimit()) {
			throw new LicenseException("Fetching more than " + getRecordLimit() + " records is available in Essential+ editions");
		}
	}

	public void checkBatchLimit(int batches) {
		if (batches > 1 && !isBatchFetchAllowed()) {
			throw new LicenseException("Fetching multiple batches is available in Essential+ editions");
		}
	}
}
