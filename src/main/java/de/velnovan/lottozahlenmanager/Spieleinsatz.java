/*
 * Estimates what a lottery ticket has cost so far and in total, and what the winnings are worth
 * once that cost is subtracted. The constructor reads one database row from the cursor and derives
 * the number of draw weeks and how many draws fall before and after the cutoff. It then asks
 * berechneBearbeitungsgebühren for a handling fee and adds that fee to the per-draw game costs.
 * Every field the fee method reads is assigned before it is called. The results are left in the
 * public fields einsatzBisher, einsatzGesamt and gewinnEffektiv.
 */
package de.velnovan.lottozahlenmanager;

import android.database.Cursor;

import java.text.ParseException;

/**
 * Immutable apart from the three public result fields, which the constructor fills once.
 */
public class Spieleinsatz {
    /**
     * Per-draw prices in the same integer unit as gewinn and the fees; 6aus49 is charged per tip
     * row, the others per draw.
     */
    public static final int KOSTEN_SPIEL77              = 250;
    public static final int KOSTEN_SUPER6               = 125;
    public static final int KOSTEN_GLUECKSSPIRALE       = 500;
    /**
     * The 6aus49 row price switches from this value to the next one at the cutoff held in
     * MyUtils.MILLIS_22_SEPTEMBER_2020.
     */
    public static final int KOSTEN_6AUS49TIPPREIHE_VOR_23SEP2020  = 100;
    public static final int KOSTEN_6AUS49TIPPREIHE_AB_23SEP2020  = 120;


    // Teilnahmemerkmale
    private final int     anz6aus49tippreihen;
    /**
     * Each flag is true when its column holds any non-zero integer.
     */
    private final boolean teilnahmeSpiel77;
    private final boolean teilnahmeSuper6;
    private final boolean teilnahmeGluecksspirale;
    private final boolean teilnahmeSamstag;
    private final boolean teilnahmeMittwoch;
    private final int     teilnahmenGesamt;
    /**
     * Draws already played, counting Wednesday and Saturday draws separately.
     */
    private final int     teilnahmenBisher;
    /**
     * Saturday draws already played; only these are charged for Glücksspirale in einsatzBisher.
     */
    private final int     teilnahmenBisherSamstag;
    /**
     * Date strings for the first and last draw, parsed through DataAccess.
     */
    private final String  von;
    private final String  bis;

    // abgeleitete Teilnahmemerkmale
    private final boolean dauertippschein;  // Dauerspielauftrag
    private final int     wochenGesamt;     // "echte" Anzahl Abgabetermine, wenn Mittwochs- + Samstagstipps zusammen abgegeben werden. Sonst sind wochenGesamt und teilnahmenGesamt gleich.
    private final int     wochenBisher;     //analog
    /**
     * Each of these is capped by the matching draw count, so it can never exceed teilnahmenBisher
     * or teilnahmenGesamt.
     */
    private final int tlnVor23SepBisher;    // bisherige Teilnahmen vor dem Stichtag
    private final int tlnVor23SepGesamt;    // alle Teilnahmen vor dem Stichtag
    private final int tlnAb23SepBisher;     // bisherige Teilnahmen ab dem Stichtag

    // (Geschätzter) Einsatz
    public int einsatzBisher = 0;
    /**
     * Set to -1 for a Dauertippschein, because an open-ended ticket has no total.
     */
    public int einsatzGesamt = 0;

    /**
     * -1 when the passed gewinn is negative, otherwise gewinn minus einsatzBisher.
     */
    public int gewinnEffektiv;

    /**
     * Expects the cursor to be positioned on a row; a missing column throws from
     * getColumnIndexOrThrow. bundesland is either a fee number as text or a region code.
     */
    public Spieleinsatz(Cursor tipp, int gewinn, String bundesland) {
        // Teilnehmermerkmale aus der DB Cursor
        anz6aus49tippreihen = tipp.getInt(       tipp.getColumnIndexOrThrow  ("Teilnahme6aus49")) == 0 ? 0 :
                              tipp.getInt(       tipp.getColumnIndexOrThrow  ("Anz6aus49Tippreihen"));
        teilnahmeSpiel77    =(tipp.getInt(       tipp.getColumnIndexOrThrow  ("TeilnahmeSpiel77"))          != 0);
        teilnahmeSuper6     =(tipp.getInt(       tipp.getColumnIndexOrThrow  ("TeilnahmeSuper6"))           != 0);
        teilnahmeGluecksspirale
                            =(tipp.getInt(       tipp.getColumnIndexOrThrow  ("TeilnahmeGluecksspirale"))   != 0);
        teilnahmeSamstag    =(tipp.getInt(       tipp.getColumnIndexOrThrow  ("TeilnahmeSamstag"))          != 0);
        teilnahmeMittwoch   =(tipp.getInt(       tipp.getColumnIndexOrThrow  ("TeilnahmeMittwoch"))         != 0);
        teilnahmenGesamt        = tipp.getInt(   tipp.getColumnIndexOrThrow  ("AnzTeilnahmen"));
        teilnahmenBisher        = tipp.getInt(   tipp.getColumnIndexOrThrow  ("AnzTeilnahmenBisher"));
        teilnahmenBisherSamstag = tipp.getInt(   tipp.getColumnIndexOrThrow  ("AnzTeilnahmenBisherSamstag"));
        von                 = tipp.getString(    tipp.getColumnIndexOrThrow  ("ErsteTeilnahme"));
        bis                 = tipp.getString(    tipp.getColumnIndexOrThrow  ("LetzteTeilnahme"));


        // Abgeleitete Teilnehmermerkmale
        dauertippschein      = DataAccess.isDauertippschein(bis);
 
        // With both weekdays the draws are paired into weeks, rounding up: 5 draws give (5+1)/2 =
        // 3 weeks.
        if (teilnahmeMittwoch && teilnahmeSamstag)
        {
          wochenGesamt = (teilnahmenGesamt  + 1) / 2;
          wochenBisher = (teilnahmenBisher  + 1) / 2;
        }
        else
        {
          wochenGesamt = teilnahmenGesamt;
          wochenBisher = teilnahmenBisher;
        }



        // Aufteilung der Teilnahmen in die, die vor dem Stichtag lagen, und die ab dem Stichtag
        long ersteTeilnahmeMillis;
        try {
            // An unparsable start date becomes an IllegalArgumentException, so no half-built
            // object is returned.
            ersteTeilnahmeMillis = DataAccess.stringToDate(von).getTime();
        }catch(ParseException pe)
        {
            throw new IllegalArgumentException(pe);
        }
        // Stichtag in UNIX-Millis
        long millisFeature6Mehr6aus49 = MyUtils.MILLIS_22_SEPTEMBER_2020; // 2020-09-22 00:00 MESZ
        
        // Integer division truncates toward zero, so a start less than a day after the cutoff also
        // yields 0 days.
        long tageBisFeature6Mehr6aus49 = (millisFeature6Mehr6aus49 - ersteTeilnahmeMillis) / 1000 / 60 / 60 / 24 ;

        // Stays 0 when the ticket starts on or after the cutoff.
        int tlnVor23Sep = 0;
        if (tageBisFeature6Mehr6aus49>0)
        {
            // With one draw day, a start 17 days before the cutoff gives 17/7+1 = 3 draws.
            if (!teilnahmeMittwoch || !teilnahmeSamstag)
                tlnVor23Sep = (int) (tageBisFeature6Mehr6aus49 / 7 + 1);
            else // Mittwochs- und Samstagstipp: zwei Teilnahmen pro Woche
            {
                // With both days, 17 days gives 2*2+1 = 5 draws; 17%7 = 3 adds nothing, while 18
                // days (remainder 4) adds a sixth.
                tlnVor23Sep = (int) ((tageBisFeature6Mehr6aus49 / 7) * 2 + 1);
                if (tageBisFeature6Mehr6aus49 %7 >= 4)
                    tlnVor23Sep++;
            }
        }
        // All of the derived fields up to here must be set before the fee is computed below,
        // because berechneBearbeitungsgebühren reads them.
        tlnVor23SepBisher = Math.min(tlnVor23Sep, teilnahmenBisher);
        tlnVor23SepGesamt = Math.min(tlnVor23Sep, teilnahmenGesamt);
        tlnAb23SepBisher = teilnahmenBisher - tlnVor23SepBisher;



        // Berechnung der Bearbeitungsgebühren
        int bearbeitungsgebuehr = berechneBearbeitungsgebühren(bundesland);

        // Spiel77 and Super6 are summed into a per-draw price first and then multiplied by
        // teilnahmenBisher on the next step.
        if (teilnahmeSpiel77)
            einsatzBisher += KOSTEN_SPIEL77;
        if (teilnahmeSuper6)
            einsatzBisher += KOSTEN_SUPER6;
        // Example: Spiel77+Super6 = 375, 4 draws, 1 before and 3 after the cutoff, 2 rows: 375*4 +
        // (100*1+120*3)*2 = 1500+920 = 2420.
        einsatzBisher = einsatzBisher * teilnahmenBisher + ((KOSTEN_6AUS49TIPPREIHE_VOR_23SEP2020*tlnVor23SepBisher) + (KOSTEN_6AUS49TIPPREIHE_AB_23SEP2020*tlnAb23SepBisher)) * anz6aus49tippreihen;
        // Glücksspirale counts only Saturday draws, using the separate Saturday counter.
        if (teilnahmeGluecksspirale && teilnahmeSamstag)
            einsatzBisher += teilnahmenBisherSamstag * KOSTEN_GLUECKSSPIRALE;
        // A fixed-term ticket spreads its fee over the draws: 4 of 8 draws with fee 100 passes 400
        // and 8 to dividiereUndRunde. The Dauertippschein fees below are already scaled to the
        // draws so far, so they are added whole.
        if (!dauertippschein)
            einsatzBisher += MyUtils.dividiereUndRunde (teilnahmenBisher * bearbeitungsgebuehr, teilnahmenGesamt);
        else
            einsatzBisher += bearbeitungsgebuehr;

        if (dauertippschein)
            einsatzGesamt = -1;
        else {
            if (teilnahmeSpiel77)
                einsatzGesamt += KOSTEN_SPIEL77;
            if (teilnahmeSuper6)
                einsatzGesamt += KOSTEN_SUPER6;
            // Draws not counted before the cutoff are priced at the newer row rate.
            einsatzGesamt = einsatzGesamt * teilnahmenGesamt + ((KOSTEN_6AUS49TIPPREIHE_VOR_23SEP2020*tlnVor23SepGesamt) + (KOSTEN_6AUS49TIPPREIHE_AB_23SEP2020*(teilnahmenGesamt-tlnVor23SepGesamt))) * anz6aus49tippreihen ;
            // With both weekdays, half the draws are taken as Saturdays: 8 draws give 8*500/2 =
            // 2000.
            if (teilnahmeGluecksspirale && teilnahmeSamstag)
                einsatzGesamt += teilnahmenGesamt * KOSTEN_GLUECKSSPIRALE / (teilnahmeMittwoch ? 2 : 1);
            // The whole fee is added here, unlike the prorated share in einsatzBisher.
            einsatzGesamt += bearbeitungsgebuehr;
        }

        // Gewinn abzüglich bisherigem Einsatz; -1 bei negativem Gewinn
        gewinnEffektiv = gewinn < 0 ? -1 : gewinn - einsatzBisher;
    }

    // Bearbeitungsgebühr: entweder direkt als Zahl angegeben oder nach Bundesland-Kürzel geschätzt
    private int berechneBearbeitungsgebühren(String bundesland)
    {
        // Unknown region codes fall through every branch and keep this 0.
        int result = 0; // Gebühr, wenn für das Bundesland keine bekannt ist

        if (bundesland == null)
            return result;

        try
        {
                // A numeric string is used directly as the fee, for example "75" gives 75.
                result = Integer.parseInt (bundesland);
        }
        catch (NumberFormatException nfe)
        {
          // Dauertippschein fees below mostly scale with wochenBisher or teilnahmenBisher;
          // fixed-term fees are chosen from the total draw or week count.
          if (bundesland.equals("bb")) {
            if (dauertippschein)
              result = 50 * wochenBisher / 6;
            else
              result = 50;
          } else if (bundesland.equals("bw")) {
            if (dauertippschein)
              result = 20;
            else
              switch (teilnahmenGesamt) {
                case 1:
                  result = 35;
                  break;
                case 2:
                  result = 50;
                  break;
                case 3:
                  result = 60;
                  break;
                case 4:
                  result = 70;
                  break;
                case 5:
                  result = 80;
                  break;
                default:
                  if (teilnahmenGesamt <= 25)
                    result = 100;
                  else if (teilnahmenGesamt <= 51)
                    result = 200;
                  else if (teilnahmenGesamt >= 52)
                    result = 300;
              }
          } else if (bundesland.equals("be")) {
            if (dauertippschein)
              result = 0;
            else
              result = 50;
          } else if (bundesland.equals("by")) {
            if (dauertippschein)
            {
                // Example with both days, 0 draws before and 8 after the cutoff: (0 + 720)/8 = 90.
                if ((teilnahmeMittwoch && teilnahmeSamstag))
                    result = (tlnVor23SepBisher*80 + tlnAb23SepBisher*90)/8;
                else
                    result = (tlnVor23SepBisher*80 + tlnAb23SepBisher*90)/4;

            }
            else
            {
                // A one-week ticket costs 50, or 25 if it has draws before the cutoff; longer
                // tickets cost 80 or 90 on the same condition.
                if (wochenGesamt 					== 1)
                    if (tlnVor23SepGesamt == 0)
                        result = 50;
                    else
                        result = 25;
                else if (tlnVor23SepGesamt!=0)
                    result = 80;
                else
                    result = 90;
            }
          }
          else if (bundesland.equals ("hb"))
          {
              if (dauertippschein)
                result = 0;
              else
                result = 100;
          }
          else if (bundesland.equals ("he"))
          {
            if (dauertippschein)
              result = MyUtils.dividiereUndRunde (240 * wochenBisher, 52);
            else {
              switch (teilnahmenGesamt)
              {
                case 1: result = 25; break;
                case 2: result = 50; break;
                default: result = 100;
              }
            }
          } else if (bundesland.equals ("hh")) {
            if (dauertippschein)
              result = 0;
            else
              result = 70;
          }
          else if (bundesland.equals ("mv"))
          {
                if (dauertippschein)
                  result = MyUtils.dividiereUndRunde (50 * wochenBisher,6);
                else
                  result = 60;
          }
          else if (bundesland.equals("ni"))
          {
            if (dauertippschein)
            {
              // When there are no 6aus49 rows and no Glücksspirale, result stays 0 in both the
              // Dauertippschein and fixed-term branches.
              if (anz6aus49tippreihen > 0)
                if (teilnahmeGluecksspirale)
                  result = (wochenBisher * 100) / 4;
                else
                  result = wochenBisher * 80 / 4;

              else if (teilnahmeGluecksspirale)
                result = MyUtils.dividiereUndRunde(70 * wochenBisher, 4);
            }
            else
            {
              if (anz6aus49tippreihen > 0)
              {
                if (teilnahmeGluecksspirale)
                  if (teilnahmenGesamt == 1)
                    result = 60;
                  else
                    result = 80;
                else if (teilnahmenGesamt == 1)
                  result = 80;
                else
                  result = 100;
              }
              else
              {
                if (teilnahmeGluecksspirale)
                  if (teilnahmenGesamt == 1)
                    result = 60;
                  else
                    result = 70;
              }
            }
          }
          else if (bundesland.equals ("nw")) {
            // Tipps mit Beginn vor 2022 haben teils geringere Gebühren
            boolean vor2022 = von.compareTo("2022-01-01") < 0;
            // Here vor2022 is a plain string comparison against the literal, so "2021-12-31" sorts
            // before it.
            if (dauertippschein)
            {
              if (anz6aus49tippreihen != 0)
              {
                if (teilnahmeMittwoch && teilnahmeSamstag)
                  result = wochenBisher * 100 / 5;
                else
                  result = wochenBisher * 75 / 5;
                if (teilnahmeGluecksspirale)
                  result += wochenBisher * 50 / 5;
              }
              else
                result = wochenBisher * 200 / 52;
            }
            else
            {
                if (anz6aus49tippreihen != 0)
                {
                    if (teilnahmeMittwoch && teilnahmeSamstag)
                        switch (wochenGesamt)
                        {
                           case 1: result = vor2022 ? 50 : 75; break;
                           case 2: result = 75; break;
                           default: result = 100;
                       }
                   else
                        switch (wochenGesamt)
                        {
                           case 1: result = vor2022 ? 35 : 50; break;
                           case 2:
                           case 3: result = vor2022 ? 50 : 75; break;
                           default: result = 75;
                       }

                }
                else if (teilnahmenGesamt == 1)
                {
                  result = 25;
                }
                else if ((teilnahmenGesamt >= 2) && (teilnahmenGesamt <= 5))
                {
                  result = 50;
                }
                else
                  result = 200;
            }
          } else if (bundesland.equals("rp")){
            if (dauertippschein)
            {
              // Both weekdays halve the per-draw rate: 8 draws give 800/8 = 100 instead of 200.
              if ((teilnahmeMittwoch && teilnahmeSamstag))
                result = 100 * teilnahmenBisher   / 8;
              else
                result = 100 * teilnahmenBisher   / 4;
            }
            else
            {
              if (anz6aus49tippreihen != 0)
              {
                if (teilnahmenGesamt == 1)
                  result = 35;
                else
                  if (teilnahmenGesamt == 2)
                    result = 50;
                  else if ((teilnahmenGesamt>=3) && (teilnahmenGesamt<=10))
                    result = 100;
                  else
                    result = 150;
              }
              else if (teilnahmeGluecksspirale)
              {
                if (teilnahmenGesamt == 1)
                    result = 35;
                else if (teilnahmenGesamt <= 8)
                {
                    result = 75;
                }
                else if (teilnahmenGesamt <= 26)
                    result = 100;
                else
                    result = 150;
              }
            }
          } else if (bundesland.equals("sl")) {
            if (dauertippschein)
            {
              // These Dauertippschein fees are constants that do not depend on how many draws have
              // been played; the else branch evaluates to 180.
              if ((teilnahmeMittwoch && teilnahmeSamstag))
                result = 360;
              else
                result = 6*15*2/1;
            }
            else
            {
              if (anz6aus49tippreihen != 0)
              {
                if ((teilnahmeMittwoch && teilnahmeSamstag))
                {
                  // Tiers by weeks; for example, 3 weeks give 35*3 = 105, and six or more weeks
                  // give 180.
                  if (wochenGesamt == 1)
                    result = 45;
                  else if (wochenGesamt == 2)
                    result = 40 * 2/1;
                  else if (wochenGesamt == 3)
                    result = 35 * 3/1;
                  else if (wochenGesamt == 4)
                    result = 65	* 2/1;
                  else if (wochenGesamt == 5)
                    result = 70	* 2/1;
                  else
                    result = 90	* 2/1;
                }
                else
                {
                  if  (wochenGesamt == 1)
                    result = 25;
                  else if (wochenGesamt == 2)
                    result = 45;
                  else if (wochenGesamt == 3)
                    result = 55;
                  else if (wochenGesamt == 4)
                    result = 65;
                  else if (wochenGesamt == 5)
                    result = 75;
                  else
                    result = 110;
                }
              }
              else
              {
                if  (wochenGesamt == 1)
                  result = 25;
                else if (wochenGesamt == 2)
                  result = 40;
                else if (wochenGesamt == 3)
                  result = 45;
                else if (wochenGesamt == 4)
                  result = 50;
                else if (wochenGesamt == 5)
                  result = 60;
                else
                  result = 80;
              }
            }
          } else if (bundesland.equals("sn")) {
            // The dangling if/else pairs as written: the inner if selects the rate only for a
            // Dauertippschein.
            if (dauertippschein)
                if ((teilnahmeMittwoch && teilnahmeSamstag))
                    result = 100 * teilnahmenBisher / 8;
                else
                    result =  50 * teilnahmenBisher / 4;
            else {
              if (anz6aus49tippreihen != 0)
              {
                    if (teilnahmenGesamt == 1)
                      result = 50;
                    else
                      result = 100;
              }
              else
              {
                    // The final else covers counts above 26, including anything that passed none
                    // of the earlier tests.
                    if (teilnahmenGesamt == 1)
                      result = 25    ;
                    else if ((teilnahmenGesamt >= 2) && (teilnahmenGesamt <= 5))
                      result = 50    ;
                    else if (teilnahmenGesamt <= 26)
                      result = 200   ;
                    else
                      result = 300   ;
              }
            }
          } else if (bundesland.equals("st")) {
            // 60 per four draws on one day or per eight draws on both, truncated: 10 single-day
            // draws give 600/4 = 150.
            if (dauertippschein)
                if ((teilnahmeMittwoch && teilnahmeSamstag))
                    result = 60 * teilnahmenBisher / 8;
                else
                    result = 60 * teilnahmenBisher / 4;
            else
            {
                result = 60;
            }
          } else if (bundesland.equals("sh")) {
            if (dauertippschein)
            {
              if ((teilnahmeMittwoch && teilnahmeSamstag))
                result = 60 * teilnahmenBisher / 8;
              else
                result = 60 * teilnahmenBisher / 4;
            }
            else
            {
              // Unlike the rate-based Dauertippschein branch, a fixed-term ticket here depends
              // only on whether it spans one week.
              if (wochenGesamt == 1)
                result = 60;
              else
                result = 100;
            }
          } else if (bundesland.equals("th")) {
            if (dauertippschein)
            {
                // A local accumulator adds 5 per played draw for 6aus49 and 5 per week for
                // Glücksspirale; for example, 6 draws over 3 weeks with both give 30+15 = 45.
                int result_ = 0;
                if (anz6aus49tippreihen > 0)
                    result_ = teilnahmenBisher * 5 / 1;
                if (teilnahmeGluecksspirale)
                    result_ += wochenBisher * 5 / 1;
                result = result_;
            }
            else
            {
                if (anz6aus49tippreihen != 0)
                {
                    if (wochenGesamt == 1)
                        result = 25    ;
                    else
                        result = 50    ;
                }
                else
                {
                    // Without 6aus49 rows the tier depends on draws, not weeks; exactly 12 draws
                    // give 100.
                    if (teilnahmenGesamt == 1)
                      result = 25    ;
                    else if (teilnahmenGesamt <= 11)
                      result = 50    ;
                    else if (teilnahmenGesamt == 12)
                      result = 100  ;
                    else if (teilnahmenGesamt <= 26)
                      result = 200   ;
                    else
                      result = 300   ;
                }
            }
          }

          }
         // All branches fall through to this single return, so the null case is the only early
         // exit.
         return result;
        }
}
