/*
 * Slot state shared by one InterstitialController: every slot tried, the loaded one, and whether a
 * show began.
 */
package app.mediation;

import java.util.ArrayList;
import java.util.List;

public class InterstitialQueue {
  public InterstitialSlot current;
  public boolean shown;
  public final List<InterstitialSlot> slots = new ArrayList<InterstitialSlot>();
}
