/*
 * Holds the company identity printed on tickets: name, address, country and registration codes.
 * These are the same eight values that EnteteInfo carries next to its document data. The only way
 * to fill an instance is getSerializerRead, and there are no setters, so its values are fixed once
 * read.
 */
package com.telvozo.pos.ticket;

import com.telvozo.data.loader.SerializerRead;

/**
 *
 * The identity of the company printed on the tickets
 */
public class MarqueNFC {

    private String company;
    private String adresse1;
    private String zipCode;
    private String city;
    private String country;
    private String siret;
    private String codeNAF;
    private String intraTVA;

    public MarqueNFC() {
    }

    public static SerializerRead getSerializerRead() {
        // Columns 1 to 8 are read as strings in field order. Each stays null when its column is
        // null.
        return dr -> {
            MarqueNFC bean = new MarqueNFC();
            bean.company = dr.getString(1);
            bean.adresse1 = dr.getString(2);
            bean.zipCode = dr.getString(3);
            bean.city = dr.getString(4);
            bean.country = dr.getString(5);
            bean.siret = dr.getString(6);
            bean.codeNAF = dr.getString(7);
            bean.intraTVA = dr.getString(8);
            return bean;
        };
    }

    public String getCompany() {
        return company;
    }

    public String getAdresse1() {
        return adresse1;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getSiret() {
        return siret;
    }

    public String getCodeNAF() {
        return codeNAF;
    }

    public String getIntraTVA() {
        return intraTVA;
    }
}
