/*
 * Describes a document type by country, kind, ICAO layout and scan width; Lombok's @Data generates
 * accessors, equals, hashCode and toString.
 */
package eu.wellevex.sdk.video.contract.dto.domain;

import lombok.Data;

@Data
public class IDType {

    int id;
    String country;
    String countryName;
    DocumentType type;
    String name;
    String kind;
    TDType icao;
    Integer scanWidth;

    public enum DocumentType {
        IdCard,
        Passport,
        DriverLicense,
        Visa
    }

    public enum TDType {
        TD1,
        TD2,
        TD3,
        LICENSE,
        EULICENSE
    }
}
