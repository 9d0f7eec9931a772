/*
 * Holds a cell value and a cached double derived from it. setValue stores the value and recomputes
 * the cache. Types 1 and 3 copy the value's numeric field, while any other type, or a null, empty
 * or blank value, gives 0.0. Copying clones the value through the copy context.
 */
package com.selnotia.model;

import com.selnotia.util.ComplexCell;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

public class NumericValue extends MutableConst {
    private ComplexCell value;
    private double numeric;

    NumericValue() {
    }

    /**
     * Copying constructor
     */
    protected NumericValue( NumericValue source, CopyContext owner) {
        super( source, owner);
    }

    @Override
    public Mutable newInstance( CopyContext owner) {
        return new NumericValue( this, owner);
    }

    @Override
    public void copy( Const origin, CopyContext poolKey) {
        super.copy( origin, poolKey);
        final NumericValue source = (NumericValue) origin;
        // A null value stays null; otherwise the value is cloned with the copy context.
        value = source.value == null? null: (ComplexCell) source.value.clone( poolKey);
        numeric = source.numeric;
    }

    double getNumeric() {
        return numeric;
    }

    /**
     * This overrides the cache directly, and the next setValue recomputes it again.
     */
    void setNumeric( double number) {
        numeric = number;
    }

    ComplexCell getValue() {
        return value;
    }

    boolean setValue( ComplexCell arg) {
        value = arg;
        // The result reports whether the new value is non-empty.
        return updateNumeric();
    }

    public boolean isEmpty() {
        // A value counts as empty when it is null, empty, or blank.
        return value == null || value.isEmpty() || value.isBlank();
    }

    private boolean updateNumeric() {
        final boolean valid = ! isEmpty();
        if( valid) {
            // Type 1 numbers and type 3 values, the type emitConstant turns into boolean tokens,
            // keep their numeric field. Anything else, such as type 2 text, caches 0.0.
            switch( value.getType()) {
                case 1:
                case 3:
                    numeric = value.value;
                    break;

                default:
                    numeric = 0.0;
                    break;
            }
        }
        else
            numeric = 0;

        return valid;
    } //updateNumeric

} //NumericValue class
