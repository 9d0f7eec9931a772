/*
 * Counts samples into bins for a histogram-style result. evaluate reads the bin values, sorts a
 * copy of them and passes itself to evaluator.evaluateArg. addSample puts each sample into the
 * first sorted boundary it does not exceed, or into a final overflow slot. writeHistogram maps the
 * counts back to the bins' given order and writes a column of binCount + 1 numbers. The four rows
 * of the bins argument's grid hold the state these steps share.
 */
package com.selnotia.formula;

import com.selnotia.util.ComplexCell;

class BinnedDistribution extends SampleFunction
{
    SortState binner;
    int sampleCount;
    int binCount;
    Operand target;
    Operand bins;
    /**
     * Rows 0 to 3 of bins.arrayGrid, each binCount + 1 cells long; the last cell of counts and of
     * results is the overflow slot.
     */
    ComplexCell[] counts;
    ComplexCell[] boundaries;
    /**
     * Unsorted copy of the bin values, used to find where each sorted boundary sits in the given
     * order.
     */
    ComplexCell[] thresholds;
    ComplexCell[] results;
    
    public BinnedDistribution() {
        this.binner = new SortState();
    }
    
    public void evaluate(final Evaluator evaluator, final Operand[] args, final int index) {
        this.target = args[index];
        this.bins = args[index + 1];
        this.binner.collect(evaluator, args, index + 1, 1);
        this.binCount = this.binner.count;
        if (this.binCount > 0) {
            this.bins.arrayGrid.resize(4, this.binCount + 1);
            this.bins.arrayGrid.resize(2, this.binCount + 1);
            this.counts = this.bins.arrayGrid.row(0);
            this.boundaries = this.bins.arrayGrid.row(1);
            this.thresholds = this.bins.arrayGrid.row(2);
            this.results = this.bins.arrayGrid.row(3);
            for (int i = 0; i < this.binCount; ++i) {
                // Row 0 is read as the bin values before it is zeroed for use as counts, so these
                // copies must come first.
                this.boundaries[i].value = this.counts[i].value;
                this.thresholds[i].value = this.counts[i].value;
                this.counts[i].value = 0.0;
                this.results[i].value = 0.0;
            }
            this.counts[this.binCount].value = 0.0;
            this.results[this.binCount].value = 0.0;
            // Only the boundaries row is sorted; thresholds keep the given order.
            BuiltinFunc.shellSort(this.bins.arrayGrid.row(1), this.binCount, false);
            evaluator.evaluateArg(this, 1, index);
        }
    }
    
    @Override
    void reset() {
        this.sampleCount = 0;
    }
    
    @Override
    void addSample(final double sample) {
        ++this.sampleCount;
        int i;
        for (i = 0; i < this.binCount; ++i) {
            // Example: with boundaries {1, 5}, a sample of 3 goes to counts[1] and a sample of 7
            // falls through to the overflow slot counts[2].
            if (sample <= this.boundaries[i].value) {
                final ComplexCell bin = this.counts[i];
                ++bin.value;
                break;
            }
        }
        if (i == this.binCount) {
            final ComplexCell overflow = this.counts[i];
            ++overflow.value;
        }
    }
    
    @Override
    void writeHistogram(final Operand operand) {
        if (!operand.isError()) {
            // With no samples the result is error code 6, not a column of zeros.
            if (this.sampleCount <= 0) {
                operand.setError((short)6);
            }
            else {
                for (int i = 0; i < this.binCount; ++i) {
                    if (!(this.counts[i].value <= 0.0)) {
                        final double boundary = this.boundaries[i].value;
                        for (int j = 0; j < this.binCount; ++j) {
                            // If two bins hold the same value, only the first matching position
                            // gets the count; the other stays at 0.
                            if (this.thresholds[j].value == boundary) {
                                this.results[j].value = this.counts[i].value;
                                break;
                            }
                        }
                    }
                }
                this.results[this.binCount].value = this.counts[this.binCount].value;
                operand.resize(this.binCount + 1, 1);
                for (int k = 0; k <= this.binCount; ++k) {
                    operand.arrayGrid.get(k, 0).setNumber(this.results[k].value);
                }
            }
        }
    }
}
