/*
 * Turns a pair of hour and minute values into a total in minutes; two fixed pairs map to fixed
 * codes and any pair no case matches gives -1.
 */
package weltevan.stata;

public class CalcValue {

  public Long calc( Long VisitTravelTimeHH, Long VisitTravelTimeMM) {

    // Cases are tried in order, and & evaluates both sides, so a null argument throws. Examples:
    // 97/97 gives 997, 2/95 gives 120, 2/5 gives 125, 95/7 gives 7, and 2/30 matches nothing and
    // gives -1.
    return
    ((VisitTravelTimeHH.equals(new Long(97)) &
          VisitTravelTimeMM.equals(new Long(97)))) 
        ? new Long(997) 
    : 

    ((VisitTravelTimeHH.equals(new Long(99)) &
          VisitTravelTimeMM.equals(new Long(99)))) 
        ? new Long(999) 
    : 

    (((VisitTravelTimeHH.compareTo(new Long(-1))>0 & VisitTravelTimeHH.compareTo(new Long(13))<0) &
          ((VisitTravelTimeMM.equals(new Long(0))) | VisitTravelTimeMM.compareTo(new Long(90))>0)))
    ? ((VisitTravelTimeHH) * 
    ( 60 )) 
        : 

    ((((VisitTravelTimeHH.compareTo(new Long(-1))>0) &
          (VisitTravelTimeHH.compareTo(new Long(13))<0)) &
          ((VisitTravelTimeMM.compareTo(new Long(-1))>0) &
          (VisitTravelTimeMM.compareTo(new Long(13))<0))))
    ? ((VisitTravelTimeHH) * 
        60 + (VisitTravelTimeMM)  ) 
        : 

    ((((VisitTravelTimeHH.compareTo(new Long(90))>0) &
          ((VisitTravelTimeMM.compareTo(new Long(-1))>0) &
          (VisitTravelTimeMM.compareTo(new Long(13))<0))))
        ? VisitTravelTimeMM 
        : -1);
  }
}
