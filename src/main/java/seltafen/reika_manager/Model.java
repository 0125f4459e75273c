/*
 * Holds one row of customer data: a Battute value and a company's name, city, region and phone.
 * All five are strings, set once in the constructor and only read afterwards through getters.
 */
package seltafen.reika_manager;

public class Model {
    private String S_Battute;
    private String S_Company;
    private String S_Company_City;
    private String S_Company_Region;
    private String S_Company_Phone;

    /**
     * Arguments are stored exactly as given; null values are kept and returned by the getters.
     */
    public Model(String u_Battute, String u_Company,String u_City,String u_Region,String u_Phone) {
        this.S_Battute = u_Battute;
        this.S_Company = u_Company;
        this.S_Company_City=u_City;
        this.S_Company_Region=u_Region;
        this.S_Company_Phone=u_Phone;
    }

    public String getS_Battute() {return this.S_Battute;}
    public String getS_Company() {
        return this.S_Company;
    }
    public String getS_Company_City() {
        return this.S_Company_City;
    }
    public String getS_Company_Region() {
        return this.S_Company_Region;
    }
    public String getS_Company_Phone() {
        return this.S_Company_Phone;
    }
}
