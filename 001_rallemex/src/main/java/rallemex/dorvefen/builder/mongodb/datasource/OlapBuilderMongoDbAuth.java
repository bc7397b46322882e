/*
 * Lists the authentication mechanisms a MongoDB data source can select for building driver
 * credentials.
 */
package rallemex.dorvefen.builder.mongodb.datasource;

import jakarta.xml.bind.annotation.XmlEnum;

/**
 * MongoDB Authentication mechanism used.
 *
 */
@XmlEnum
public enum OlapBuilderMongoDbAuth
{
    DEFAULT,
    
    SCRAM_SHA_1,
    
    CR,
    
    X509,
    
    GSSAPI,
    
    PLAIN;
}
