/*
 * Builds six lookup tables, one for each of six enums nested in StaxStyleParser. Each table is an
 * int array indexed by a constant's ordinal and holds a small label number for that constant. All
 * six are filled once, during class initialization, which the JVM runs on first access to any of
 * the fields and guards so that other threads only ever see the finished arrays. Within each
 * table, labels count up from 1 in the order the constants are listed here. A slot left at 0
 * therefore marks a constant with no label, because it is either not listed or could not be
 * resolved at run time.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.StaxStyleParser.PackageEntryKind;
import com.selnotia.spreadsheet.StaxStyleParser.RelationshipAttribute;
import com.selnotia.spreadsheet.StaxStyleParser.SheetAttribute;
import com.selnotia.spreadsheet.StaxStyleParser.SheetElement;
import com.selnotia.spreadsheet.StaxStyleParser.WorkbookAttribute;
import com.selnotia.spreadsheet.StaxStyleParser.WorkbookElement;

// Maps enum ordinals to switch case labels for the enums of XlsxReader.
class SwitchMaps {
    /**
     * Holds labels 1 to 6 for RelationshipAttribute. This array is allocated last in the static
     * block, after the other five tables are complete. A qualified read of it made earlier, from
     * inside this class's own initialization, would see null.
     */
    static final int[] relationshipAttrOrdinals;
    /**
     * Holds labels 1 and 2 for the two PackageEntryKind constants listed, Override and
     * Relationship. Any further constants that enum may declare keep 0.
     */
    static final int[] packageEntryKindOrdinals;
    /**
     * Holds labels 1 to 35 for WorkbookAttribute. Seven names here (state, r_id, codeName, hidden,
     * xWindow, yWindow and name) also appear in SheetAttribute but carry different numbers. An
     * ordinal must therefore only be looked up in the table built from its own enum, or it yields
     * an unrelated label or an index outside the array.
     */
    static final int[] workbookAttrOrdinals;
    /**
     * Holds labels 1 to 11 for WorkbookElement. Its extLst and definedNames share names with
     * SheetElement constants yet carry 10 and 6 here, against 25 and 84 in sheetElementOrdinals.
     */
    static final int[] workbookElementOrdinals;
    /**
     * Holds labels 1 to 86 for SheetElement; this is the second table built. Its length comes from
     * SheetElement.values() at run time, so every ordinal of the enum actually loaded is a valid
     * index, including constants that are not listed here.
     */
    static final int[] sheetElementOrdinals;
    /**
     * This is the only table created by a field initializer. Java runs static field initializers
     * and static blocks in source order, so this array exists before the block below writes into
     * it. The other five fields are blank finals, each assigned exactly once inside the block.
     * This array holds labels 1 to 137 for SheetAttribute. Note that final fixes only the array
     * reference: its elements stay writable by any code in this package.
     */
    static final int[] sheetAttrOrdinals = new int[SheetAttribute.values().length];

    static {
        // Each store sits in its own try. If a constant named here is absent from the
        // SheetAttribute class loaded at run time, the static field access throws
        // NoSuchFieldError, and only that one entry is skipped instead of class initialization
        // being aborted. The catch is empty, so such a skip is silent and the rest of the table is
        // still filled. Any other error, such as NoClassDefFoundError for a missing enum class, is
        // not caught and makes initialization of SwitchMaps fail, so none of its fields can then
        // be used.
        try {
            // Worked example: if r had ordinal 0, slot 0 would become 1. The label depends only on
            // where r is listed here, not on its ordinal. Reordering the enum's constants changes
            // which slot is written, but not the value obtained for r.
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.r.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // Each label is one more than the label on the store above it in the same table, so a
            // label equals the entry's position in its list. For example, collapsed is second and
            // gets 2, and shapeId, the 137th, gets 137. No name is listed twice in this table, so
            // each slot is written at most once.
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.collapsed.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.customFormat.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.customHeight.ordinal()] = 4;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // hidden gets 5 in this table, while WorkbookAttribute.hidden gets 31 in
            // workbookAttrOrdinals. The two numbers are unrelated, because each comes only from
            // the constant's position in its own list.
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.hidden.ordinal()] = 5;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.ht.ordinal()] = 6;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.outlineLevel.ordinal()] = 7;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.s.ordinal()] = 8;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.spans.ordinal()] = 9;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // t is 10 here, while SheetElement.t is 37 in sheetElementOrdinals. Constants of
            // different enums are distinct objects with their own ordinals, so identical names
            // never collide across tables.
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.t.ordinal()] = 10;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.ref.ordinal()] = 11;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // si takes 12 here; the SheetElement constant of the same name takes 56.
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.si.ordinal()] = 12;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.ca.ordinal()] = 13;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.defaultColWidth.ordinal()] = 14;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.defaultRowHeight.ordinal()] = 15;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.tabSelected.ordinal()] = 16;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.windowProtection.ordinal()] = 17;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.showFormulas.ordinal()] = 18;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.showGridLines.ordinal()] = 19;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.showRowColHeaders.ordinal()] = 20;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.showZeros.ordinal()] = 21;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.defaultGridColor.ordinal()] = 22;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.rightToLeft.ordinal()] = 23;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.topLeftCell.ordinal()] = 24;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.zoomScale.ordinal()] = 25;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.view.ordinal()] = 26;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.zoomScalePageLayoutView.ordinal()] = 27;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.activeCell.ordinal()] = 28;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.sqref.ordinal()] = 29;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.xSplit.ordinal()] = 30;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.ySplit.ordinal()] = 31;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.activePane.ordinal()] = 32;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // state is label 33 here and 3 in workbookAttrOrdinals.
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.state.ordinal()] = 33;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // codeName takes 34 here, and 13 for the WorkbookAttribute constant of the same name.
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.codeName.ordinal()] = 34;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.fitToPage.ordinal()] = 35;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.summaryBelow.ordinal()] = 36;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.summaryRight.ordinal()] = 37;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.auto.ordinal()] = 38;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.indexed.ordinal()] = 39;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.rgb.ordinal()] = 40;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.theme.ordinal()] = 41;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.tint.ordinal()] = 42;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.val.ordinal()] = 43;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.min.ordinal()] = 44;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.max.ordinal()] = 45;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.bestFit.ordinal()] = 46;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.customWidth.ordinal()] = 47;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.style.ordinal()] = 48;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.width.ordinal()] = 49;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.bottom.ordinal()] = 50;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.header.ordinal()] = 51;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.footer.ordinal()] = 52;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.left.ordinal()] = 53;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.right.ordinal()] = 54;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.top.ordinal()] = 55;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.colId.ordinal()] = 56;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // and and operator are ordinary Java identifiers rather than keywords, so they can
            // name enum constants. They take 57 and 58.
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.and.ordinal()] = 57;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.operator.ordinal()] = 58;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.blank.ordinal()] = 59;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.filterVal.ordinal()] = 60;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.percent.ordinal()] = 61;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.gridLines.ordinal()] = 62;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.headings.ordinal()] = 63;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.horizontalCentered.ordinal()] = 64;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.verticalCentered.ordinal()] = 65;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.paperSize.ordinal()] = 66;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.scale.ordinal()] = 67;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.firstPageNumber.ordinal()] = 68;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.fitToWidth.ordinal()] = 69;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.fitToHeight.ordinal()] = 70;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.blackAndWhite.ordinal()] = 71;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.copies.ordinal()] = 72;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.pageOrder.ordinal()] = 73;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.orientation.ordinal()] = 74;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // r_id takes 75 here, while the WorkbookAttribute constant with the same name takes 4.
            // The underscore is part of the identifier as the enum declares it. Renaming the
            // constant without changing this line stops the source from compiling, whereas an
            // already built copy of this class that meets the renamed enum skips the entry through
            // its catch.
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.r_id.ordinal()] = 75;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.alignWithMargins.ordinal()] = 76;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.differentFirst.ordinal()] = 77;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.differentOddEven.ordinal()] = 78;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.scaleWithDoc.ordinal()] = 79;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.numberStoredAsText.ordinal()] = 80;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.count.ordinal()] = 81;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.manualBreakCount.ordinal()] = 82;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.id.ordinal()] = 83;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.tooltip.ordinal()] = 84;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.display.ordinal()] = 85;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.location.ordinal()] = 86;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.pivot.ordinal()] = 87;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.priority.ordinal()] = 88;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.type.ordinal()] = 89;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.timePeriod.ordinal()] = 90;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.dxfId.ordinal()] = 91;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.text.ordinal()] = 92;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.gte.ordinal()] = 93;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.gradient.ordinal()] = 94;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.minLength.ordinal()] = 95;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.maxLength.ordinal()] = 96;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.showValue.ordinal()] = 97;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.axisPosition.ordinal()] = 98;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.border.ordinal()] = 99;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.direction.ordinal()] = 100;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // iconSet is 101 for this attribute and 75 for the SheetElement constant of the same
            // name.
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.iconSet.ordinal()] = 101;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.reverse.ordinal()] = 102;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.disablePrompts.ordinal()] = 103;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // xWindow and yWindow take 104 and 105 here and repeat names from WorkbookAttribute,
            // where they take 21 and 22.
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.xWindow.ordinal()] = 104;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.yWindow.ordinal()] = 105;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.allowBlank.ordinal()] = 106;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.error.ordinal()] = 107;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.errorStyle.ordinal()] = 108;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.errorTitle.ordinal()] = 109;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.prompt.ordinal()] = 110;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.promptTitle.ordinal()] = 111;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.showDropDown.ordinal()] = 112;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.showErrorMessage.ordinal()] = 113;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.showInputMessage.ordinal()] = 114;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // autoFilter is 115 here and 9 for SheetElement.autoFilter.
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.autoFilter.ordinal()] = 115;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.deleteColumns.ordinal()] = 116;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.deleteRows.ordinal()] = 117;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.formatCells.ordinal()] = 118;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.formatColumns.ordinal()] = 119;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.formatRows.ordinal()] = 120;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.insertColumns.ordinal()] = 121;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.insertHyperlinks.ordinal()] = 122;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.insertRows.ordinal()] = 123;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.objects.ordinal()] = 124;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.password.ordinal()] = 125;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.pivotTables.ordinal()] = 126;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.scenarios.ordinal()] = 127;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.selectLockedCells.ordinal()] = 128;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.selectUnlockedCells.ordinal()] = 129;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.sheet.ordinal()] = 130;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.sort.ordinal()] = 131;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.algorithmName.ordinal()] = 132;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.saltValue.ordinal()] = 133;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.hashValue.ordinal()] = 134;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.spinCount.ordinal()] = 135;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // name appears in three enums and gets three unrelated labels: 136 here, 47 in
            // sheetElementOrdinals and 1 in workbookAttrOrdinals.
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.name.ordinal()] = 136;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // shapeId closes the list with 137, the highest label in this table. Because the 137
            // names are distinct, a SheetAttribute class that resolves all of them has at least
            // 137 constants, and any beyond those keep 0. A new constant gets a label only once a
            // line is added here. That line needs a number not yet used in this table, such as
            // 138, so labels stay unique.
            SwitchMaps.sheetAttrOrdinals[SheetAttribute.shapeId.ordinal()] = 137;
        } catch (NoSuchFieldError noSuchFieldError) {}
        // This array is allocated only after every SheetAttribute entry is stored, and before the
        // first write into it. The assignment must stay outside any try so the compiler can prove
        // this blank final is assigned exactly once. If a store below ran before this line, the
        // qualified access would reach a null array and throw NullPointerException. The
        // NoSuchFieldError catches do not handle that exception, so initialization would fail.
        sheetElementOrdinals = new int[SheetElement.values().length];
        try {
            // Numbering restarts at 1 for this table. dimension's slot receives 1, independent of
            // the labels already stored in sheetAttrOrdinals.
            SwitchMaps.sheetElementOrdinals[SheetElement.dimension.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.sheetViews.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.sheetPr.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.sheetFormatPr.ordinal()] = 4;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.sheetData.ordinal()] = 5;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.mergeCells.ordinal()] = 6;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.cols.ordinal()] = 7;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.pageMargins.ordinal()] = 8;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.autoFilter.ordinal()] = 9;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.printOptions.ordinal()] = 10;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.pageSetup.ordinal()] = 11;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.headerFooter.ordinal()] = 12;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.ignoredErrors.ordinal()] = 13;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.rowBreaks.ordinal()] = 14;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.colBreaks.ordinal()] = 15;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.hyperlinks.ordinal()] = 16;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.conditionalFormatting.ordinal()] = 17;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.dataValidations.ordinal()] = 18;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.legacyDrawing.ordinal()] = 19;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.legacyDrawingHF.ordinal()] = 20;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.drawing.ordinal()] = 21;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.sheetProtection.ordinal()] = 22;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.controls.ordinal()] = 23;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.tableParts.ordinal()] = 24;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // extLst takes 25 here and 10 in workbookElementOrdinals.
            SwitchMaps.sheetElementOrdinals[SheetElement.extLst.ordinal()] = 25;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // From f onward several constants have one- or two-letter names. f, is, v and c take
            // 26 to 29; t and r take 37 and 38; b, i and u take 40 to 42. r's 38 here is unrelated
            // to the 1 stored for SheetAttribute.r.
            SwitchMaps.sheetElementOrdinals[SheetElement.f.ordinal()] = 26;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.is.ordinal()] = 27;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.v.ordinal()] = 28;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.c.ordinal()] = 29;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.row.ordinal()] = 30;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.selection.ordinal()] = 31;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.pane.ordinal()] = 32;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.sheetView.ordinal()] = 33;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.tabColor.ordinal()] = 34;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.outlinePr.ordinal()] = 35;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // pageSetUpPr is a different constant from pageSetup, whose label is 11. Java
            // identifiers are case-sensitive, so the two never share a slot.
            SwitchMaps.sheetElementOrdinals[SheetElement.pageSetUpPr.ordinal()] = 36;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.t.ordinal()] = 37;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.r.ordinal()] = 38;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.rPr.ordinal()] = 39;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.b.ordinal()] = 40;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.i.ordinal()] = 41;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.u.ordinal()] = 42;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.strike.ordinal()] = 43;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.shadow.ordinal()] = 44;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.outline.ordinal()] = 45;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.sz.ordinal()] = 46;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // name takes 47, one of the three labels this name carries across the tables.
            SwitchMaps.sheetElementOrdinals[SheetElement.name.ordinal()] = 47;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.rFont.ordinal()] = 48;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.charset.ordinal()] = 49;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.family.ordinal()] = 50;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.scheme.ordinal()] = 51;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.color.ordinal()] = 52;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.vertAlign.ordinal()] = 53;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.mergeCell.ordinal()] = 54;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.col.ordinal()] = 55;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // si takes 56 here, as opposed to 12 for SheetAttribute.si.
            SwitchMaps.sheetElementOrdinals[SheetElement.si.ordinal()] = 56;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.filterColumn.ordinal()] = 57;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.customFilters.ordinal()] = 58;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.filters.ordinal()] = 59;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.top10.ordinal()] = 60;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.customFilter.ordinal()] = 61;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.filter.ordinal()] = 62;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.oddHeader.ordinal()] = 63;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.oddFooter.ordinal()] = 64;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.evenHeader.ordinal()] = 65;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.evenFooter.ordinal()] = 66;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.firstHeader.ordinal()] = 67;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.firstFooter.ordinal()] = 68;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.ignoredError.ordinal()] = 69;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.brk.ordinal()] = 70;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.hyperlink.ordinal()] = 71;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.formula.ordinal()] = 72;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.colorScale.ordinal()] = 73;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.dataBar.ordinal()] = 74;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // iconSet takes 75, versus 101 for the attribute of the same name in
            // sheetAttrOrdinals.
            SwitchMaps.sheetElementOrdinals[SheetElement.iconSet.ordinal()] = 75;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.dxf.ordinal()] = 76;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.cfvo.ordinal()] = 77;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // mc_AlternateContent keeps the underscore of its declared identifier, and its label
            // is 78.
            SwitchMaps.sheetElementOrdinals[SheetElement.mc_AlternateContent.ordinal()] = 78;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.control.ordinal()] = 79;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.tablePart.ordinal()] = 80;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.externalBook.ordinal()] = 81;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.sheetDataSet.ordinal()] = 82;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.sheetNames.ordinal()] = 83;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // definedNames takes 84 here and 6 in workbookElementOrdinals. definedName, in the
            // singular, is a separate constant with 86.
            SwitchMaps.sheetElementOrdinals[SheetElement.definedNames.ordinal()] = 84;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.sheetElementOrdinals[SheetElement.sheetName.ordinal()] = 85;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // definedName ends the list at 86. SheetElement constants not named in these 86 stores
            // keep 0 in this table.
            SwitchMaps.sheetElementOrdinals[SheetElement.definedName.ordinal()] = 86;
        } catch (NoSuchFieldError noSuchFieldError) {}
        // This is the third table, allocated once sheetElementOrdinals is complete. The same rules
        // hold as above: the assignment stays outside any try, the length comes from the loaded
        // enum, and labels count from 1.
        workbookElementOrdinals = new int[WorkbookElement.values().length];
        try {
            // fileVersion is listed first and so takes 1. The order of these stores, not the
            // enum's declaration order, decides every label in this table.
            SwitchMaps.workbookElementOrdinals[WorkbookElement.fileVersion.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookElementOrdinals[WorkbookElement.workbookPr.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookElementOrdinals[WorkbookElement.bookViews.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookElementOrdinals[WorkbookElement.sheets.ordinal()] = 4;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookElementOrdinals[WorkbookElement.workbookProtection.ordinal()] = 5;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookElementOrdinals[WorkbookElement.definedNames.ordinal()] = 6;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookElementOrdinals[WorkbookElement.externalReferences.ordinal()] = 7;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookElementOrdinals[WorkbookElement.pivotCaches.ordinal()] = 8;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookElementOrdinals[WorkbookElement.calcPr.ordinal()] = 9;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // extLst takes 10 here, against 25 for SheetElement.extLst.
            SwitchMaps.workbookElementOrdinals[WorkbookElement.extLst.ordinal()] = 10;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // x14_pivotCaches is a separate constant from pivotCaches. It gets 11, while
            // pivotCaches has 8, so the two never share a slot or a label.
            SwitchMaps.workbookElementOrdinals[WorkbookElement.x14_pivotCaches.ordinal()] = 11;
        } catch (NoSuchFieldError noSuchFieldError) {}
        // This is the fourth table, for WorkbookAttribute, holding labels 1 to 35. It is allocated
        // here, after workbookElementOrdinals is filled, and before its first store.
        workbookAttrOrdinals = new int[WorkbookAttribute.values().length];
        try {
            // name takes 1 here, compared with 136 in sheetAttrOrdinals and 47 in
            // sheetElementOrdinals.
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.name.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.sheetId.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.state.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // r_id takes 4, compared with 75 for SheetAttribute.r_id.
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.r_id.ordinal()] = 4;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.calcId.ordinal()] = 5;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.calcMode.ordinal()] = 6;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.refMode.ordinal()] = 7;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.calcOnSave.ordinal()] = 8;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.concurrentCalc.ordinal()] = 9;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.rupBuild.ordinal()] = 10;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.lowestEdited.ordinal()] = 11;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.lastEdited.ordinal()] = 12;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.codeName.ordinal()] = 13;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.activeTab.ordinal()] = 14;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.firstSheet.ordinal()] = 15;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.minimized.ordinal()] = 16;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.showSheetTabs.ordinal()] = 17;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.tabRatio.ordinal()] = 18;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.windowHeight.ordinal()] = 19;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.windowWidth.ordinal()] = 20;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.xWindow.ordinal()] = 21;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.yWindow.ordinal()] = 22;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.lockStructure.ordinal()] = 23;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.lockWindows.ordinal()] = 24;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // The five constants whose names begin with workbook take 25 to 29 in the order
            // listed: Password, AlgorithmName, SaltValue, HashValue, SpinCount.
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.workbookPassword.ordinal()] = 25;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.workbookAlgorithmName.ordinal()] = 26;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.workbookSaltValue.ordinal()] = 27;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.workbookHashValue.ordinal()] = 28;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.workbookSpinCount.ordinal()] = 29;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.localSheetId.ordinal()] = 30;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // hidden takes 31 here and 5 in sheetAttrOrdinals.
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.hidden.ordinal()] = 31;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.function.ordinal()] = 32;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.functionGroupId.ordinal()] = 33;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.vbProcedure.ordinal()] = 34;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // cacheId closes this table at 35. Any WorkbookAttribute constant not among these 35
            // keeps 0.
            SwitchMaps.workbookAttrOrdinals[WorkbookAttribute.cacheId.ordinal()] = 35;
        } catch (NoSuchFieldError noSuchFieldError) {}
        // This is the fifth table, for PackageEntryKind. With only two constants listed, any other
        // ordinal the enum may have maps to 0. Worked example: if Relationship had ordinal 0 and
        // Override ordinal 1, the array would read {2, 1}, because labels follow this listing, not
        // the ordinals.
        packageEntryKindOrdinals = new int[PackageEntryKind.values().length];
        try {
            // Override receives 1. If it could not be resolved, its slot would not exist and the
            // other entry would still be written.
            SwitchMaps.packageEntryKindOrdinals[PackageEntryKind.Override.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // Relationship receives 2. This constant is of PackageEntryKind and is unrelated to
            // the RelationshipAttribute enum filled next.
            SwitchMaps.packageEntryKindOrdinals[PackageEntryKind.Relationship.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {}
        // This is the last table built. Once this assignment and the six stores below finish, the
        // static block ends, and all six fields become visible to other threads together as class
        // initialization completes.
        relationshipAttrOrdinals = new int[RelationshipAttribute.values().length];
        try {
            // PartName and ContentType take 1 and 2, and Type, Id, Target and TargetMode take 3 to
            // 6. All six belong to one enum and so share this single table.
            SwitchMaps.relationshipAttrOrdinals[RelationshipAttribute.PartName.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.relationshipAttrOrdinals[RelationshipAttribute.ContentType.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // Type takes 3, the first label after the two that PartName and ContentType use.
            SwitchMaps.relationshipAttrOrdinals[RelationshipAttribute.Type.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.relationshipAttrOrdinals[RelationshipAttribute.Id.ordinal()] = 4;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            SwitchMaps.relationshipAttrOrdinals[RelationshipAttribute.Target.ordinal()] = 5;
        } catch (NoSuchFieldError noSuchFieldError) {}
        try {
            // TargetMode is the last store, taking 6. If it, like any other listed constant, is
            // missing at run time, its catch leaves the rest of the table complete and the class
            // still initializes.
            SwitchMaps.relationshipAttrOrdinals[RelationshipAttribute.TargetMode.ordinal()] = 6;
        } catch (NoSuchFieldError noSuchFieldError) {}
    }
}
