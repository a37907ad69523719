/*
 * Checks CalcValue.calc against a table of input pairs and expected results, and names the failing
 * pair in the assertion message.
 */
package weltevan.stata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalcValueTest {

  @Test
  public void eachBranchInTurn() {
    long[][] cases = { { 97, 97, 997 }, { 99, 99, 999 }, { 2, 95, 120 }, { 2, 0, 120 }, { 2, 5, 125 }, { 97, 5, 5 }, { 2, 30, -1 }, { 13, 5, -1 } };
    for ( long[] c : cases ) {
      assertEquals( c[0] + "," + c[1], Long.valueOf( c[2] ), new CalcValue().calc( c[0], c[1] ) );
    }
  }
}
