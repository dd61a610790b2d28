/*
 * Carries the data for the header of a printed document: the register number and signature, the
 * company identity and registration codes, the document type, date, line count and reprint count,
 * and the header and footer texts. Every field is set once by the constructor and is only read
 * afterwards, since there are no setters. getSerializerRead builds an instance from a 20-column
 * query row.
 */
package com.telvozo.pos.ticket;

import com.telvozo.data.loader.SerializerRead;
import java.io.Serializable;
import java.util.Date;

/**
 *
 * The header of a printed document: the company, the ticket and the texts of the receipt
 */
public class EnteteInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String signature;
    private String numeroCaisse;
    private String version;
    private int nbrReprint;
    private String company;
    private String adresse1;
    private String zipCode;
    private String city;
    private String country;
    private String siret;
    private String codeNAF;
    private String intraTVA;
    private Date date;
    private String typeDocument;
    private int nbrLines;
    private String idTicket;
    private String header;
    private String footer;
    private String status;
    private String comment;

    public String getSignature() {
        return signature;
    }

    public String getNumeroCaisse() {
        return numeroCaisse;
    }

    public String getVersion() {
        return version;
    }

    public int getNbrReprint() {
        return nbrReprint;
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

    public Date getDate() {
        return date;
    }

    public String getTypeDocument() {
        return typeDocument;
    }

    public int getNbrLines() {
        return nbrLines;
    }

    public String getIdTicket() {
        return idTicket;
    }

    public String getHeader() {
        return header;
    }

    public String getFooter() {
        return footer;
    }

    public String getStatus() {
        return status;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Arguments are stored one to one in the fields, in declaration order. Nothing is checked or
     * defaulted, so null strings pass straight through.
     */
    public EnteteInfo(String signature, String numeroCaisse, String version, int nbrReprint, String company,
            String adresse1, String zipCode, String city, String country, String siret, String codeNAF,
            String intraTVA, Date date, String typeDocument, int nbrLines, String idTicket, String header,
            String footer, String status, String comment) {
        this.signature = signature;
        this.numeroCaisse = numeroCaisse;
        this.version = version;
        this.nbrReprint = nbrReprint;
        this.company = company;
        this.adresse1 = adresse1;
        this.zipCode = zipCode;
        this.city = city;
        this.country = country;
        this.siret = siret;
        this.codeNAF = codeNAF;
        this.intraTVA = intraTVA;
        this.date = date;
        this.typeDocument = typeDocument;
        this.nbrLines = nbrLines;
        this.idTicket = idTicket;
        this.header = header;
        this.footer = footer;
        this.status = status;
        this.comment = comment;
    }

    public static SerializerRead getSerializerRead() {
        // Columns 1 to 20 follow the constructor's argument order, and column 13 is read as a
        // timestamp for the date. Columns 4 and 15 come from getInt, which returns a nullable
        // Integer elsewhere in this package. Unboxing that value into the int parameters throws
        // NullPointerException if either column is null.
        return dr -> new EnteteInfo(dr.getString(1), dr.getString(2), dr.getString(3), dr.getInt(4), dr.getString(5),
                dr.getString(6), dr.getString(7), dr.getString(8), dr.getString(9), dr.getString(10), dr.getString(11),
                dr.getString(12), dr.getTimestamp(13), dr.getString(14), dr.getInt(15), dr.getString(16),
                dr.getString(17), dr.getString(18), dr.getString(19), dr.getString(20));
    }
}
