/*
 * Maps the account identifiers of an OFX account element, each an optional child read and written
 * by Simple XML.
 */
package bme.formats.ofx;

import org.simpleframework.xml.Element;

public class OFXBankAccount {

    @Element(name = "ACCTID", required = false)
    private String mAccountNumber;
    @Element(name = "BANKID", required = false)
    private String mBankID;
    @Element(name = "BRANCHID", required = false)
    private String mBranchID;

    public void setAccountNumber(String accountNumber) {
        mAccountNumber = accountNumber;
    }

    public String getAccountNumber() {
        return mAccountNumber;
    }

    /**
     * A null stored number never matches, even for a null argument; otherwise String.equals
     * decides, so the match is exact and case-sensitive.
     */
    public boolean isAccountEquals(String accountNumber) {
        if (mAccountNumber != null) {
            return mAccountNumber.equals(accountNumber);
        }
        return false;
    }
}
