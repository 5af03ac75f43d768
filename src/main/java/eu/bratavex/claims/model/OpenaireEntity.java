/*
 * Empty marker interface, so that different entity kinds can fill the same field.
 */
package eu.bratavex.claims.model;

public interface OpenaireEntity {

}
