/*
 * Carries one mutable boolean that stays false until a holder sets it.
 */
package nxd.dictionary;

class DynamicResult {
    public boolean found = false;
}
