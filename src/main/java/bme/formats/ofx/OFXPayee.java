/*
 * Maps an OFX PAYEE element: a required NAME plus optional address lines, city, state, postal
 * code, country and phone. Only the name has accessors in this class; the other fields are filled
 * when parsing but are not read here.
 */
package bme.formats.ofx;

import org.simpleframework.xml.Element;

public class OFXPayee {

    /**
     * NAME is required, so a PAYEE element without it fails to parse.
     */
    @Element(name = "NAME")
    private String mName;
    @Element(name = "ADDR1", required = false)
    private String mAddressLine1;
    @Element(name = "ADDR2", required = false)
    private String mAddressLine2;
    @Element(name = "ADDR3", required = false)
    private String mAddressLine3;
    @Element(name = "CITY", required = false)
    private String mCity;
    @Element(name = "STATE", required = false)
    private String mState;
    @Element(name = "POSTALCODE", required = false)
    private String mPostalCode;
    @Element(name = "COUNTRY", required = false)
    private String mCountry;
    @Element(name = "PHONE", required = false)
    private String mPhone;

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }
}
