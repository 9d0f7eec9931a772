/*
 * Gives index access to the data validations passed in with their host; the list itself is kept
 * rather than copied, so later changes to it show through, and get fails for an index outside 0 to
 * getCount() - 1.
 */
package com.selnotia.ss.validation;

import com.selnotia.spreadsheet.DataValidation;
import com.selnotia.spreadsheet.SheetHost;

import java.util.List;

/**
 * The data validations of the sheet a host shows, as its engine listed them.
 */
public class ValidationManager {
    private final SheetHost host;
    private final List<DataValidation> validations;

    public ValidationManager(SheetHost host, List<DataValidation> validations) {
        this.host = host;
        this.validations = validations;
    }

    public SheetHost getHost() {
        return host;
    }

    public int getCount() {
        return validations.size();
    }

    public DataValidation get(int index) {
        return validations.get(index);
    }
}
