// src/test/java/com/selnotia/formula/FormulaRoundTripTest.java
package com.selnotia.formula;

import com.selnotia.WorkBook;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class FormulaRoundTripTest {

    @Test
    void formulaSurvivesBinaryTokensInAnXlsFile() throws Exception {
        WorkBook wb = new WorkBook();
        wb.setNumber(0, 0, 2);
        wb.setNumber(1, 0, 3);
        // SUM gives 2 + 3 = 5, doubled to 10, and the IF adds 10 because A1 is 2. The expected
        // value is 20.
        wb.setFormula(2, 0, "SUM(A1:A2)*2+IF(A1>1,10,20)");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The second WorkBook sees only the written bytes, so both the formula text and its
        // recalculated value come from them.
        wb.write(out);
        WorkBook back = new WorkBook();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("SUM(A1:A2)*2+IF(A1>1,10,20)", back.getFormula(2, 0));
        back.recalc();
        assertEquals(20.0, back.getNumber(2, 0));
    }
}
