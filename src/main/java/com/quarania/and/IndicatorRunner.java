/*
 * Stores indicator programs as int arrays made of 16-int records, keeps the user-defined ones in
 * step with the name lists held by GameView, and runs a program over chart data. A run builds
 * derived series, buy and sell signal series and a simulated equity curve. Built-in programs live
 * in codeBlocks under ids below 20, and user programs live in userIndicators under id minus 20.
 * addEntry and removeEntry take the shared lock while they swap those arrays together with
 * GameView.userNames and GameView.allNames, and writeEntries takes it while reading them. execute
 * picks its program from the slot given to the constructor, reads the header record, then walks
 * the records in order so each one writes a series that later records can read by slot number;
 * evaluate repeats that walk for repeated runs over one target, and both finish by tracing long or
 * short positions bar by bar.
 */
package com.quarania.and;

import com.quarania.pub.GameView;

public class IndicatorRunner
{
	/**
	 * Compared by identity in execute: a run over this DataSet asks for 300 more extra bars when
	 * its program has a start date.
	 */
	public static DataSet currentChart;
	/**
	 * Date read from Config.CURRENT_DATE the first time execute needs it; zero means it has not
	 * been read yet. Only its value divided by 10000 is used, against the start date divided the
	 * same way.
	 */
	public static int     currentDate;
	/**
	 * User programs, where entry k belongs to id 20+k; addEntry and removeEntry keep it the same
	 * length as GameView.userNames, and it is null when there are none.
	 */
	public static int[][] userIndicators;

	/**
	 * Plot color used when ColorTable.colorFor returns 0 for a plotted record.
	 */
	public  static int    defaultColor=0x33AA00;
	/**
	 * Fallback program for execute: a header record (32 in its first entry) followed by one
	 * opcode-1 indicator record at offset 16.
	 */
	public  static int[]  defaultCode={32,1,0,0,5,0,2015,0,0,0,0,0,0,0,0,0,1,102,1,14,0,0,0,0,0,0,0,0,0,0,0,0};
	/**
	 * Built-in programs for ids 0 to 19; readBlocks replaces the whole array and setEntry replaces
	 * single blocks.
	 */
	public  static int[][] codeBlocks={defaultCode};

	/**
	 * Guards the swap of userIndicators together with the GameView name arrays in addEntry and
	 * removeEntry, and their read in writeEntries; setEntry, setName and execute use the arrays
	 * without it.
	 */
	static                Object lock=new Object();

	/**
	 * Program id run by execute: below 20 selects codeBlocks, 20 and above selects
	 * userIndicators[slot-20], and a negative value counts as 0.
	 */
	int slot;
  
  public IndicatorRunner(int slot)
  {
    this.slot=slot;   
  }
  
  /**
   * Removes user program id (20 or above) together with its name and rebuilds GameView.allNames;
   * returns 20 when an entry was removed and 0 otherwise.
   */
  public static int removeEntry(int id)
  {
    if(id<20 || userIndicators==null)
    {
    	return 0;
    }
    else
    {
    	// Turns the id into an index into userIndicators.
    	id-=20;
      synchronized(lock)
      {
        // len is the count left after removal, so the valid old indexes are 0..len; removing the
        // only entry gives 0 and clears both lists.
        int len=userIndicators==null?0:userIndicators.length-1;      	
      	
      	if(len<=0)
      	{
          userIndicators=null;    		
          GameView.userNames=null;    		      		
      	}
      	else
      	if(id<=len)
        {
          int indi[][]=new int[len][];
          // Copies the entries before id, then closes the gap by shifting the rest down one place.
          System.arraycopy(userIndicators,0,indi,0,id);
          if(len>id){System.arraycopy(userIndicators,id+1,indi,id,len-id);}

          // nam1 is capped at len, the highest old index, so the shifted copy takes at most old
          // names id+1..len and a name list shorter than the program list is padded with nulls.
          int nam1=GameView.userNames==null?0:GameView.userNames.length;
          if(nam1>len){nam1=len;}

          String nam2[]=new String[len];
          System.arraycopy(GameView.userNames,0,nam2,0,id);   
          if(nam1>id){System.arraycopy(GameView.userNames,id+1,nam2,id,nam1-id);}
          
          // Unnamed entries get their 1-based position as text; old names [A, null, C] with index
          // 0 removed become [null, C] and then [1, C].
          for(id=0;id<nam2.length;id++)
          {
          	if(nam2[id]==null)
          	{
          		nam2[id]=Integer.toString(id+1); 
          	}
          }

		      // allNames layout: the kept first name, a separator, the user names, a second
		      // separator, then GameView.baseNames; 2 user names and 3 base names give 8 entries
		      // [first, sep, u0, u1, sep, b0, b1, b2].
		      String temp[]=GameView.baseNames;
		      String nams[]=new String[len+temp.length+3];
		      
		      nams[0]=GameView.allNames[0];
		      nams[1]=AppConstants.separator;

	        // id runs over allNames from index 2: below len it copies user names, at len it places
	        // the second separator, above len it takes base name id-len-1.
	        for(id=0;id+2<nams.length;id++)
	        {
	        	if(id<len)
	        	{
	        		nams[id+2]=nam2[id];
	        	}
	        	else
	        	if(id==len)
	        	{
	        		nams[id+2]=AppConstants.separator;
	        	}
	        	else
	        	{
	        		nams[id+2]=temp[id-len-1];
	        	}
	        }
	        
	        // Each new array is fully built before it replaces the old one.
	        userIndicators=indi;
	        GameView.userNames=nam2; 
	        GameView.allNames=nams;
         	        
	        // A removal returns here, before the notify below, so that notify runs only when the
	        // list was emptied or id was past the end.
	        return 20;
        }

      	Config.notifyChange(256);
      }
    }
    
    // Also reached for ids below 20 or when no user programs exist.
    return 0;
  }

  /**
   * Appends program entry under name and rebuilds both name lists; returns the new entry's index
   * in userIndicators, so with two existing entries it returns 2, which setEntry and setName
   * address as id 22. Config.notifyChange is not called here.
   */
  public static int addEntry(String name,int entry[])
  {
    synchronized(lock)
    {
      int len=userIndicators==null?0:userIndicators.length;

      int indi[][]=new int[len+1][];
      if(len>0){System.arraycopy(userIndicators,0,indi,0,len);}
      
      // Copies at most len names, so a name list longer than the program list is trimmed to match
      // it.
      int nam1=GameView.userNames==null?0:GameView.userNames.length;      
      if(nam1>len){nam1=len;}

      String nam2[]=new String[len+1];
      if(nam1>0){System.arraycopy(GameView.userNames,0,nam2,0,nam1);}

      indi[len]=entry;
      nam2[len]=name;
      
      // A null name, including a null argument, becomes its 1-based position, so an unnamed third
      // entry shows as 3.
      for(int id=0;id<nam2.length;id++)
      {
      	if(nam2[id]==null)
      	{
      	  nam2[id]=Integer.toString(id+1);
      	}
      }
      
      // len now counts the new entry, which the allNames rebuild below relies on.
      len++;
      
      String temp[]=GameView.baseNames;
      // Same layout as in removeEntry: first name, separator, user names, separator, base names.
      String nams[]=new String[len+temp.length+3];
      
      nams[0]=GameView.allNames[0];
      nams[1]=AppConstants.separator;

      for(int id=0;id+2<nams.length;id++)
      {
      	if(id<len)
      	{
      		nams[id+2]=nam2[id];
      	}
      	else
      	if(id==len)
      	{
      		nams[id+2]=AppConstants.separator;
      	}
      	else
      	{
      		nams[id+2]=temp[id-len-1];
      	}
      }
      
      userIndicators=indi;
      GameView.userNames=nam2; 
      GameView.allNames=nams;
      
      // len-1 is the old length, the index just filled.
      return len-1;
    }
  }

  /**
   * Gives a display name for an indicator code. With save set, codes 501 to 520 map to
   * baseNames[code-501] and codes from 521 map to userNames[code-521]; otherwise, or when that
   * index is out of range, it returns the code as decimal text. For example 503 gives
   * baseNames[2], 525 gives userNames[4], and 503 with save false gives 503.
   */
  public static String lookupName(final int indicator,final boolean save)
  {
  	if(save && indicator>=501 && GameView.allNames!=null)
  	{
  		if(indicator-501<20)
      {
	  		if(indicator-501<GameView.baseNames.length)
	  		{
	  			return GameView.baseNames[indicator-501];
	  		}
      }
  		else
      if(GameView.userNames!=null)
      {
        if(indicator-501-20<GameView.userNames.length)
        {
          return GameView.userNames[indicator-501-20];
        }      	
      }
  	}
  	
  	return Integer.toString(indicator);
  }
  
  /**
   * Replaces a program in place: ids below 20 go to codeBlocks[id], others to
   * userIndicators[id-20], and ids past the end are ignored. Only user ids trigger
   * Config.notifyChange(256), and they trigger it even when the id was out of range.
   */
  public static void setEntry(int id,int[] entry)
  {
    if(id<20)
    {
      if(codeBlocks!=null && id<codeBlocks.length)
      {
       	codeBlocks[id]=entry;
      }  	
    }
    else
    if(userIndicators!=null)
    {
    	id-=20;
      if(id<userIndicators.length)
      {
       	userIndicators[id]=entry;
      }
  	  Config.notifyChange(256);      
    }
  }
    
  /**
   * Replaces the built-in blocks (ids below 20) with those of spec: blocks split by ';', each its
   * records split by '#' in the form writeEntries uses (trailing zeros of a record left out).
   */
  public static void readBlocks(String spec)
  {
    // A null or empty spec keeps the current blocks.
    if(spec==null || spec.length()==0){return;}
    String blocks[]=Config.split(spec,";");
    int read[][]=new int[blocks.length][];
    for(int id=0;id<blocks.length;id++)
    {
      String records[]=Config.split(blocks[id],"#");
      // Each record takes exactly 16 ints: values left out stay zero and values past the sixteenth
      // are dropped, so the spec 32,1#1,102 gives one 32-int block.
      read[id]=new int[records.length*16];
      for(int i=0;i<records.length;i++)
      {
        String values[]=Config.split(records[i],",");
        for(int k=0;k<values.length && k<16;k++){read[id][i*16+k]=Config.toInt(values[k]);}
      }
    }
    // The whole array is replaced, so a spec with fewer blocks shrinks codeBlocks, and execute
    // then falls back to defaultCode for the missing ids.
    codeBlocks=read;
  }

  /**
   * Writes all user programs into tb as <ls>adv, then ;a<index>,'<name>#record#record...' for each
   * entry, then </ls>, with records split by '#' and values by ',' as readBlocks expects.
   */
  public static void writeEntries(TextBuilder tb)
  {
    synchronized(lock)
    {
	    int indi[][]=IndicatorRunner.userIndicators;
	    String  nam2[]=GameView.userNames;

	    if(indi!=null && nam2!=null)
	    {
	    	int len=indi.length;
	      // Only indexes present in both the program list and the name list are written.
	      if(len>nam2.length){len=nam2.length;}

	      tb.append("<ls>adv");

	      for(int id=0;id<len;id++)
	      {
	      	String temp=nam2[id];
	      	int indi2[]=indi[id];
	      	
	      	if(temp!=null && indi2!=null)
	      	{
	      		// Quotes, '#', ',' and '.' in names are replaced, so a name cannot end the quoted
	      		// field or be taken for a record or value separator.
	      		temp=temp.replace('\'',' ');
	      		temp=temp.replace('#','-');
	      		temp=temp.replace(',',' ');
	      		temp=temp.replace('.',' ');
            // The number written is the position in userIndicators, not the id; entries with a
            // null name or program are skipped but keep their numbers.
            tb.append(";a").appendInt(id).append(",'").append(temp);
	          
            // Only whole 16-int records are written; a shorter tail is left out.
            for(int i=0,top=indi2.length-16;i<=top;i+=16)
            {
            	int  from=i,last=i+16-1;
              // Trailing zeros are dropped but the first value is always kept, so
              // [1,102,1,14,0,...] writes #1,102,1,14 and an all-zero record writes #0.
              while(last>from && indi2[last]==0){last--;}
              
              tb.append('#');
              
          		boolean more=false;
          		
              while(from<=last)
              {
              	if(more)
              	{
              	  tb.append(',');
              	}
              	
              	tb.appendInt(indi2[from]);
                
              	more=true;
              	from++;
              }
            }
            
            tb.append('\'');
	    		}
	      }
        tb.append("</ls>");
	    }
      else
      {
        // With no programs or no names, a fixed placeholder list is written instead.
        tb.append("<ls>adv;'a0','null'</ls>");      	
      }
    }
  }

  /**
   * Runs program indic over target much like execute, visiting records from offset 16 up to end
   * inclusive, for repeated runs. In collect mode refs receives the program positions of the
   * tunable values. Otherwise refs supplies those values in the same order, and a record whose
   * values match prevRefs is not recomputed, so target keeps its earlier series. Then it traces
   * positions over bars first to last-1 from the signal slots, writes equity, and stores counts
   * and prices on target.
   */
  public static void evaluate(DataSet source,DataSet target,int refs[],int prevRefs[],boolean collect,boolean res[],
      boolean resn[],int count[],int indic[],int end,int first,int last,double equity[],double Open[],int stopLoss,
      int stopTrail,int stopMul,int takeProfit,int profitMul,boolean inc,AxisScale scale)
  {
    // Each visited record adds 8, so the first record writes slot 24; a condition group advances
    // it only once for all its parts.
    int nextSlot=16;
    // Signal slots filled by opcode-3 and opcode-4 conditions; -1 means none. buySlot2 and
    // coverSlot are only ever set together with sellSlot, to the same slot.
    int buySlot=-1,sellSlot=-1,buySlot2=-1,coverSlot=-1;
    // Next free index in refs; records consume entries in program order, so collect and replay
    // runs must visit the same records.
    int refPos=0;
    int refsLength=refs.length;

    for(int period=16;period<=end;period+=16)
    {
      int indi=indic[period];
      nextSlot+=8;
      boolean moved=false;

      // Opcode 1 is an indicator, 2 to 6 conditions, 10 to 18 arithmetic; anything else, including
      // a stray 20 or 21, is passed over.
      switch(indi)
      {
        case 1: // indicator
        {
          // Record layout: +1 indicator code, +2 passed as slp, +3 to +6 the parameters, +15 the
          // number of parameters stored while collecting.
          int slm=indic[period+1];
          int slp=indic[period+2];
          int value1=indic[period+3];
          int value2=indic[period+4];
          int value3=indic[period+5];
          int value4=indic[period+6];
          int stored=indic[period+16-1];

          if(collect)
          {
            // remember where the parameters of this indicator are kept
            int inputs=FibonacciEditor.mappedValue(slm,0);
            // Codes below 200 other than 108 take one parameter, whatever mappedValue returned.
            if(slm<200 && slm!=108){inputs=1;}

            // Positions are stored only if all of them fit in refs; otherwise nothing is stored
            // and the count at +15 keeps its old value.
            if(refsLength>refPos+inputs)
            {
              for(int k=0;k<inputs;k++)
              {
                refs[refPos]=period+3+k;
                refPos++;
              }
              // The stored count tells later replay runs how many refs values this record
              // consumes.
              indic[period+16-1]=inputs;
            }
          }
          else
          if(refsLength>=refPos+stored)
          {
            // Replay: the next stored values replace value1 to value4 in order; with too few refs
            // left, the program's own values stay and refPos does not move.
            if(stored>0){value1=refs[refPos++];}
            if(stored>1){value2=refs[refPos++];}
            if(stored>2){value3=refs[refPos++];}
            if(stored>3){value4=refs[refPos++];}
          }

          int arg1,arg2;

          // The four numeric arguments of computeInto become (value1, 0, value3, value2) for codes
          // below 200 except 108, (0, value1, value2, value4) for codes 281, 112 and 228, and
          // (value1, value2, value3, value4) for the rest.
          if(slm!=281 && slm!=112 && slm!=228)
          {
            if(slm<200 && slm!=108)
            {
              arg2=0;
              arg1=value1;
            }
            else
            {
              arg2=value2;
              arg1=value1;
              value2=value4;
            }
          }
          else
          {
            arg1=0;
            value3=value2;
            arg2=value1;
            value2=value4;
          }

          // An slp of 0 is sent as 1.
          if(slp==0){slp=1;}

          // Recomputes only when some refs value before refPos differs from prevRefs, or when
          // there is no previous run; otherwise the series already in target's slot stays.
          boolean changed=prevRefs==null;
          if(!changed)
          {
            for(int k=0;k<refPos;k++)
            {
              if(refs[k]!=prevRefs[k]){changed=true;break;}
            }
          }

          if(changed)
          {
            target.computeInto(target,slm,arg1,arg2,value3,value2,slm,false,scale,slp,nextSlot);
          }
          break;
        }

        case 2: // condition
        case 3:
        case 4:
        case 5:
        case 6:
        {
          // Opcodes 3 to 6 write fixed slots opcode+12, that is 15 to 18, next to the equity slot
          // 13; opcode 2 writes the record's own slot.
          int slc=indi-3+13+2;
          if(indi==2){slc=nextSlot;}
          double slots[]=target.ensureSeries(slc,last);

          // Opcode 3 is the buy signal; opcode 4 sets the sell, second-buy and cover slots to one
          // and the same series.
          buySlot=indi==3?slc:buySlot;
          sellSlot=indi==4?slc:sellSlot;
          buySlot2=indi==4?slc:buySlot2;
          coverSlot=indi==4?slc:coverSlot;

          int stop;
          // The group runs on while following records have opcode 21 (or) or 20 (and); stop is the
          // first record after it, or end.
          for(stop=period+16;stop<end && (indic[stop]==21||indic[stop]==20);stop+=16){}

          // The part count is the record distance in steps of 16, capped at the 16 entries of res,
          // resn and count; parts at 16, 32 and 48 followed by another opcode at 64 give 3.
          int parts=stop-period>>4;
          if(parts>16){parts=16;}

          // Crossing state and last results are reset for each condition group.
          for(int i0=0;i0<resn.length;i0++)
          {
            count[i0]=0;
            resn[i0]=false;
          }

          int used=0;
          int clearTo=first;

          // A presence test (comparison 6) looks back extra2 bars, so clearTo moves back from
          // first by that many, never below 0; with first 50 and a lookback of 10 the bar scan
          // starts at 40.
          for(int i0=0;i0<parts;i0++)
          {
            int subp=(i0<<4)+period;
            if(indic[subp+4]==6)
            {
              subp+=6;
              clearTo=Math.min(clearTo,first-indic[subp]);
            }
          }

          if(clearTo<0){clearTo=0;}

          int bt=clearTo;
          boolean prevValb=false;

          while(bt<last)
          {
            for(int i0=0;i0<parts;i0++)
            {
              // Part layout: +2 type of the left operand (1 = series slot), +3 its slot or
              // constant, +4 comparison, +5 and +6 the same for the right operand.
              int subpo=period+(i0<<4);
              res[i0]=false;
              int not=indic[subpo+4];
              int sl=indic[subpo+2];
              int extra=indic[subpo+3];
              int sl2=indic[subpo+5];
              int extra2=indic[subpo+6];

              double others[];
              int pos;

              // A left operand typed 1 and in range reads a series; otherwise, while collecting,
              // its position is recorded at the first bar, and when replaying its constant comes
              // from refs[refPos].
              if(sl==1 && extra>0 && extra<target.data.length)
              {
                others=target.data[extra];
                pos=refPos;
              }
              else
              if(collect)
              {
                pos=refPos;
                if(bt==first && refsLength>pos)
                {
                  refs[pos++]=subpo+3;
                }
                others=null;
              }
              else
              if(refsLength>refPos)
              {
                pos=refPos+1;
                extra=refs[refPos];
                others=null;
              }
              else
              {
                pos=refPos;
                others=null;
              }

              double others2[];

              // The right operand follows the left one in refs, at pos.
              if(sl2==1 && extra2>0 && extra2<target.data.length)
              {
                others2=target.data[extra2];
              }
              else
              if(collect)
              {
                if(bt==first && refsLength>pos)
                {
                  refs[pos++]=subpo+6;
                }
                others2=null;
              }
              else
              if(refsLength>pos)
              {
                extra2=refs[pos++];
                others2=null;
              }
              else
              {
                others2=null;
              }

              // A part whose series operand is missing keeps the false result set above.
              if((sl!=1||others!=null)&&(sl2!=1||others2!=null))
              {
                double value1=extra;
                double value2=extra2;

                if(sl==1)
                {
                  // Running past a series' end stops evaluating the remaining parts for this bar.
                  if(bt>=others.length){break;}
                  value1=others[bt];
                }
                if(sl2==1)
                {
                  if(bt>=others2.length){break;}
                  value2=others2[bt];
                }

                // NaN on either side leaves the part false; x==x is false only for NaN.
                if(value1==value1 && value2==value2)
                {
                  boolean hit=false;

                  switch(not)
                  {
                    case 1: // greater
                      hit=value1>value2;
                      break;
                    case 2: // less
                      hit=value1<value2;
                      break;
                    case 3: // equal
                      hit=value1==value2;
                      break;
                    case 4: // crosses up
                      // count holds the side seen on the previous valid bar: 1 above, -1 at or
                      // below, 0 before any. Pairs (5,6) then (7,6) give -1 and then a hit, and
                      // the very first valid bar never hits.
                      hit=count[i0]<0&&value1>value2;
                      count[i0]=value1>value2?1:-1;
                      break;
                    case 5: // crosses down
                      hit=count[i0]>0&&value1<value2;
                      count[i0]=value1>value2?1:-1;
                      break;
                    case 6: // a value was present within the last extra2 bars
                      hit=false;
                      if(value1==value1 && sl==1)
                      {
                        if(extra2==0)
                        {
                          hit=true;
                          break;
                        }

                        // Scans bars bt-extra2 to bt-1 of the left series, clamped at 0, for any
                        // non-NaN value; an extra2 of 0 counts the current valid value as a hit.
                        int obar=bt-extra2;
                        if(obar<0){obar=0;}

                        for(;obar<bt;obar++)
                        {
                          if(others[obar]==others[obar]){hit=true;break;}
                        }
                      }
                      break;
                    default:
                      break;
                  }

                  res[i0]=hit;
                  resn[i0]=hit;
                }
              }

              // the first part at the first bar fixes how many references are used
              used=bt==first && i0==0?pos-refPos:used;
            }

            // From each start part, the following parts are folded in by their own opcode (21 or,
            // 20 and) up to and including the first part whose +8 entry is 32, or up to the last
            // part. The group result then joins valb by the start part's opcode.
            boolean valb=res[0];
            boolean started=false;
            int i0=0;

            while(i0<parts)
            {
              int subpo=period+(i0<<4);
              boolean outre=res[i0];

              // group following parts up to the next group marker
              for(int number=i0+1;number<parts;number++)
              {
                int obarpos=(number<<4)+period;

                if(indic[obarpos]==21)
                {
                  outre=outre||res[number];
                }
                else
                if(indic[obarpos]==20)
                {
                  outre=outre&&res[number];
                }

                obarpos+=8;
                i0=number;

                if(indic[obarpos]==32){break;}
              }

              // The first group sets valb directly; its start part is the condition record itself,
              // whose opcode is neither 20 nor 21.
              if(!started){valb=outre;}

              if(indic[subpo]==21)
              {
                valb=valb||outre;
              }
              else
              if(indic[subpo]==20)
              {
                valb=valb&&outre;
              }

              i0++;
              started=true;
            }

            // A true bar stores that bar's open price and a false bar stores NaN, so the trading
            // pass reads a signal as any non-NaN value.
            slots[bt]=valb?Open[bt]:Double.NaN;

            if(false)
            {
              ((double[])null)[bt]=prevValb&&!valb?Open[bt]:Double.NaN;
            }

            // At the first scanned bar, the rest of the scan is skipped when refs up to
            // refPos+used still match prevRefs, keeping the earlier series; otherwise the bars
            // before clearTo are blanked.
            if(bt==clearTo)
            {
              boolean changed=prevRefs==null;
              if(!changed)
              {
                for(int k=0;k<refPos+used;k++)
                {
                  if(refs[k]!=prevRefs[k]){changed=true;break;}
                }
              }

              if(!changed){break;}

              for(int k=0;k<clearTo;k++)
              {
                slots[k]=Double.NaN;
              }
            }

            bt++;
            prevValb=valb;
          }

          refPos+=used;
          // Places period so that the loop's step of 16 lands on stop, past the parts just
          // consumed.
          period=stop-16;
          break;
        }

        case 10: // add
        case 11: // sub
        case 12: // mul
        case 13: // div
        case 14: // avg
        case 15: // max
        case 16: // min
        case 17: // percent
        case 18: // move
        {
          // Record layout: +1 left type (1 = series), +2 left slot or constant, +3 right type, +4
          // right slot or constant; avg also reads +5 to +8 as two more typed operands.
          int slc=indic[period+1];
          int slp=indic[period+2];
          int sl=indic[period+3];
          int lev=indic[period+4];

          double others[];
          int pos;

          // Constants are recorded as positions period+2 and period+4 while collecting, and taken
          // from refs in that order when replaying.
          if(slc==1 && slp>0 && slp<target.data.length)
          {
            others=target.data[slp];
            pos=refPos;
          }
          else
          if(collect)
          {
            pos=refPos;
            if(refsLength>pos)
            {
              refs[pos++]=period+2;
            }
            others=null;
          }
          else
          if(refsLength>refPos)
          {
            pos=refPos+1;
            slp=refs[refPos];
            others=null;
          }
          else
          {
            pos=refPos;
            others=null;
          }

          double others2[];

          if(sl==1 && lev>0 && lev<target.data.length)
          {
            others2=target.data[lev];
          }
          else
          if(collect)
          {
            if(refsLength>pos)
            {
              refs[pos++]=period+4;
            }
            others2=null;
          }
          else
          if(refsLength>pos)
          {
            lev=refs[pos++];
            others2=null;
          }
          else
          {
            others2=null;
          }

          // Collecting only records positions; nothing is computed.
          if(collect)
          {
            refPos=pos;
            break;
          }

          // A missing series operand leaves the output slot as it was.
          if(slc==1 && others==null || sl==1 && others2==null)
          {
            refPos=pos;
            break;
          }

          double nxt[]=target.ensureSeries(nextSlot,last);

          int from;
          // Move starts lev bars before first so that its shifted output covers bar first; lev 5
          // with first 20 starts at 15, clamped at 0.
          if(indi==18)
          {
            from=first-lev;
            if(from<0){from=0;}
          }
          else
          {
            from=first;
          }

          for(int bt=from;bt<last;bt++)
          {
            if((slc!=1||others!=null)&&(sl!=1||others2!=null))
            {
              double dv1=slp,dv2=lev;

              if(slc==1)
              {
                if(bt>=others.length){break;}
                dv1=others[bt];
              }
              if(sl==1)
              {
                if(bt>=others2.length){break;}
                dv2=others2[bt];
              }

              // Averages whichever of up to four operands are not NaN: 10, NaN, 20 and an unused
              // fourth give 15, and all NaN gives NaN.
              if(indi==14)
              {
                double value1=Double.NaN,value2=Double.NaN;

                // The extra operands sit at +6 and +8, with their types at +5 and +7; a 0 there
                // means no operand.
                for(int obarpos=6;obarpos<=8;obarpos+=2)
                {
                  int obar=indic[period+obarpos];
                  if(obar!=0)
                  {
                    double value=Double.NaN;

                    if(indic[period+obarpos-1]==1)
                    {
                      double buf[]=null;
                      if(obar>0 && obar<target.data.length)
                      {
                        buf=target.data[obar];
                      }

                      if(buf!=null && bt<buf.length)
                      {
                        value=buf[bt];
                      }
                    }
                    else if(obar!=0){value=obar;}

                    if(obarpos==6){value1=value;}else{value2=value;}
                  }
                }

                int vali=0;
                double valu=0;

                if(dv1==dv1)
                {
                  vali++;
                  valu+=dv1;
                }

                if(dv2==dv2)
                {
                  vali++;
                  valu+=dv2;
                }

                if(value1==value1)
                {
                  vali++;
                  valu+=value1;
                }

                if(value2==value2)
                {
                  vali++;
                  valu+=value2;
                }

                nxt[bt]=vali!=0?valu/vali:Double.NaN;
              }
              else
              if(indi==18) // move
              {
                int obar=bt+lev; // target bar

                // Writes the left value lev bars later; the first write also blanks every bar
                // before it, so with lev 3 the value of bar 7 lands on bar 10 and bars 0 to 9
                // become NaN.
                if(obar>=0 && obar<nxt.length)
                {
                  nxt[obar]=dv1;

                  if(!moved)
                  {
                    for(int i0=0;i0<obar;i0++)
                    {
                      nxt[i0]=Double.NaN;
                    }
                    moved=true;
                  }
                }
              }
              else
              if(dv1==dv1 && dv2==dv2)
              {
                if(indi==17)
                {
                  // Percent: 200 and 5 give 10.
                  nxt[bt]=dv1*dv2/100.0;
                }
                else
                if(indi==15) // max
                {
                  nxt[bt]=Math.max(dv1,dv2);
                }
                else
                if(indi==16) // min
                {
                  nxt[bt]=Math.min(dv1,dv2);
                }
                else
                {
                  // Division by zero gives NaN rather than infinity.
                  nxt[bt]=indi==10?dv1+dv2
                      :indi==11?dv1-dv2
                      :indi==12?dv1*dv2:dv2==0.0?Double.NaN:dv1/dv2;
                }
              }
              else
              {
                nxt[bt]=Double.NaN;
              }
            }

            // After the first bar, stops when refs up to pos match prevRefs, keeping the earlier
            // series; otherwise blanks the bars before from.
            if(bt==from)
            {
              boolean changed=prevRefs==null;
              if(!changed)
              {
                for(int k=0;k<pos;k++)
                {
                  if(refs[k]!=prevRefs[k]){changed=true;break;}
                }
              }

              if(!changed){break;}

              for(int k=0;k<from;k++)
              {
                nxt[k]=Double.NaN;
              }
            }
          }

          refPos=pos;
          break;
        }

        default:
          break;
      }
    }

    double lastValue,firstEntry;
    int entries,losses;

    // Without buy or sell slots there is no trading: counts are 0 and both prices NaN.
    if(sellSlot<=0 && buySlot<=0)
    {
      losses=0;
      entries=0;
      lastValue=Double.NaN;
      firstEntry=Double.NaN;
    }
    else
    {
      // Stops are tested only while in a position whose entry and current open are valid numbers.
      boolean useLoss=stopLoss!=0||stopTrail!=0;
      boolean useStops=useLoss||takeProfit!=0;

      if(inc) // long
      {
        // Long: a sell or second-buy signal, which read the same series, closes the position;
        // otherwise a buy signal opens it, and with neither the state carries over.
        double buys[]=buySlot>0?target.data[buySlot]:null;
        double buys2[]=buySlot2>0?target.data[buySlot2]:null;
        double sells[]=sellSlot>0?target.data[sellSlot]:null;

        double entry=Double.NaN,low=0,high=0,profit=0,offset=0;
        boolean wasIn=false,inPos=false;
        losses=0;
        entries=0;
        lastValue=Double.NaN;
        firstEntry=Double.NaN;

        for(int bt=first;bt<last;bt++)
        {
          double buy=buys==null?Double.NaN:buys[bt];
          double sell=sells==null?Double.NaN:sells[bt];
          double buy2=buys2==null?Double.NaN:buys2[bt];
          double curr=Open[bt];

          check:
          {
            if(useStops && inPos && curr==curr && entry==entry)
            {
              if(useLoss)
              {
                // Stop loss at stopLoss/stopMul below entry: stopLoss 5 with stopMul 100 and entry
                // 200 exits once the open falls below 190.
                if(stopLoss!=0 && curr<(stopMul-stopLoss)*entry/stopMul) // stop loss
                {
                  lastValue=equity[bt]=curr+offset;
                  wasIn=false;
                  inPos=false;
                  losses=entry>curr?losses+1:losses;
                  profit+=curr-entry;
                  low=curr;
                  entry=curr;
                  high=curr;
                  // Leaving through check skips the signal step, so a signal on a stop bar acts
                  // only from the next bar.
                  break check;
                }

                // Trailing stop measured from high, the highest open since entry.
                if(stopTrail!=0 && curr<(stopMul-stopTrail)*high/stopMul) // trailing stop
                {
                  lastValue=equity[bt]=curr+offset;
                  profit=curr-entry+profit;
                  if(entry>curr){losses++;}
                  inPos=false;
                  wasIn=false;
                  low=curr;
                  entry=curr;
                  high=curr;
                  break check;
                }
              }

              // Take profit: takeProfit 10 with profitMul 100 and entry 200 exits once the open
              // rises above 220.
              if(takeProfit!=0 && curr>(profitMul+takeProfit)*entry/profitMul) // take profit
              {
                lastValue=equity[bt]=curr+offset;
                profit=curr-entry+profit;
                if(entry>curr){losses++;}
                inPos=false;
                wasIn=false;
                low=curr;
                entry=curr;
                high=curr;
                break check;
              }
            }

            if(sell!=sell && buy2!=buy2)
            {
              if(buy==buy){inPos=true;}
            }
            else
            {
              inPos=false;
            }

            // Flat bars and bars without an open get no equity value.
            if(!inPos && !wasIn || curr!=curr)
            {
              equity[bt]=Double.NaN;
            }
            else
            if(wasIn && !inPos) // exit
            {
              lastValue=equity[bt]=curr+offset;
              profit=entry==entry?curr-entry+profit:profit;
              if(entry>curr){losses++;}
              // While flat, entry keeps the exit price so that the next entry can carry the equity
              // level over.
              entry=curr;
              high=curr;
              low=curr;
            }
            else
            if(inPos && !wasIn) // entry
            {
              if(entry==entry)
              {
                // offset adds the gap between the last exit price and this entry price, so equity
                // resumes where it stopped: entry at 100, exit at 110, re-entry at 105 gives
                // offset 5 and equity 110.
                offset=entry-curr+offset;
              }
              else
              {
                // The first entry of the run records its price in firstEntry.
                firstEntry=curr;
              }
              entries++;
              lastValue=equity[bt]=curr+offset;
              entry=curr;
              high=curr;
              low=curr;
            }
            else
            {
              // Holding: tracks the extremes for the trailing stops and marks equity at the open
              // plus offset.
              high=curr>high?curr:high;
              low=curr<low?curr:low;
              lastValue=equity[bt]=curr+offset;
            }

            wasIn=inPos;
          }
        }
      }
      else // short
      {
        // Short: a sell signal opens the position and a buy or cover signal closes it; equity is
        // still open plus offset.
        double buys[]=buySlot>0?target.data[buySlot]:null;
        double sells[]=sellSlot>0?target.data[sellSlot]:null;
        double covers[]=coverSlot>0?target.data[coverSlot]:null;

        double entry=Double.NaN,low=0,high=0,profit=0,offset=0;
        boolean wasIn=false,inPos=false;
        losses=0;
        entries=0;
        lastValue=Double.NaN;
        firstEntry=Double.NaN;

        for(int bt=first;bt<last;bt++)
        {
          double buy=buys==null?Double.NaN:buys[bt];
          double sell=sells==null?Double.NaN:sells[bt];
          double cover=covers==null?Double.NaN:covers[bt];
          double curr=Open[bt];

          check:
          {
            if(useStops && inPos && curr==curr && entry==entry)
            {
              if(useLoss)
              {
                // Short stop loss above entry: stopLoss 5 with stopMul 100 and entry 200 exits
                // once the open rises above 210.
                if(stopLoss!=0 && curr>(stopMul+stopLoss)*entry/stopMul) // stop loss
                {
                  lastValue=equity[bt]=curr+offset;
                  wasIn=false;
                  inPos=false;
                  losses=entry<curr?losses+1:losses;
                  profit+=curr-entry;
                  low=curr;
                  entry=curr;
                  high=curr;
                  break check;
                }

                // Short trailing stop measured from low, the lowest open since entry.
                if(stopTrail!=0 && curr>(stopMul+stopTrail)*low/stopMul) // trailing stop
                {
                  lastValue=equity[bt]=curr+offset;
                  profit=curr-entry+profit;
                  if(entry<curr){losses++;}
                  inPos=false;
                  wasIn=false;
                  low=curr;
                  entry=curr;
                  high=curr;
                  break check;
                }
              }

              // Short take profit below entry: takeProfit 10, profitMul 100 and entry 200 exit
              // once the open falls below 180.
              if(takeProfit!=0 && curr<(profitMul-takeProfit)*entry/profitMul) // take profit
              {
                lastValue=equity[bt]=curr+offset;
                profit=curr-entry+profit;
                if(entry<curr){losses++;}
                inPos=false;
                wasIn=false;
                low=curr;
                entry=curr;
                high=curr;
                break check;
              }
            }

            if(sell==sell)
            {
              inPos=true;
            }
            else
            if(buy==buy || cover==cover)
            {
              inPos=false;
            }

            if(!inPos && !wasIn || curr!=curr)
            {
              equity[bt]=Double.NaN;
            }
            else
            if(wasIn && !inPos) // exit
            {
              lastValue=equity[bt]=curr+offset;
              profit=entry==entry?curr-entry+profit:profit;
              // A short exit above its entry price counts as a loss.
              if(entry<curr){losses++;}
              entry=curr;
              high=curr;
              low=curr;
            }
            else
            if(inPos && !wasIn) // entry
            {
              if(entry==entry)
              {
                offset=entry-curr+offset;
              }
              else
              {
                firstEntry=curr;
              }
              entries++;
              lastValue=equity[bt]=curr+offset;
              entry=curr;
              high=curr;
              low=curr;
            }
            else
            {
              high=curr>high?curr:high;
              low=curr<low?curr:low;
              lastValue=equity[bt]=curr+offset;
            }

            wasIn=inPos;
          }
        }
      }
    }

    // Results: first entry price, final equity value, number of entries, number of losing exits,
    // and the direction.
    target.firstEntry=firstEntry;
    target.lastValue=lastValue;
    target.entryCount=entries;
    target.lossCount=losses;
    target.shortMode=!inc;
    // OptimizerThread reads the same results under the names of the range fields.
    target.minValue=firstEntry;target.maxValue=lastValue;target.minIndex=entries;target.maxIndex=losses;target.dirty=!inc;

    // The default color is applied only when none has been set.
    if(!target.colorSet)
    {
      target.color=0x338800;
      target.colorSet=true;
    }
  }
  
  /**
   * Renames user program id (20 or above) in both name lists; index id-20 in userNames is index
   * id-18 in allNames, because allNames starts with the first name and a separator.
   */
  public static void setName(String name,int id)
  {
    if(id>=20 && userIndicators!=null)
    {
      id-=20;
      if(id<GameView.userNames.length)
      {
       	GameView.userNames[id]=name;
      }

      id+=2;
      if(id<GameView.allNames.length)
      {
       	GameView.allNames[id]=name;
      }
  	  Config.notifyChange(256);      
    }
  }

  /**
   * Runs program slot over dataSet into dataNew. It shares the first 7 series, computes each
   * record into slot 16 plus 8 per visited record, and builds the signal series. It then fills
   * slot 13 with either a plotted record or a simulated equity curve, and sets extraBars, the bar
   * history the program asks for.
   */
  public void execute(DataSet dataSet,DataSet dataNew,AxisScale scale)
  {
    int indic[]=defaultCode;
    int nextSlot=slot<0?0:slot;

    if(nextSlot<20)
    {
    	if(codeBlocks!=null && nextSlot<codeBlocks.length)
    	{
    	  indic=codeBlocks[nextSlot];   	
    	}
    }
    else
    if(userIndicators!=null)
    {
    	nextSlot-=20;
    	int users[][]=userIndicators;
    	if(nextSlot<users.length)
    	{
    	  indic=users[nextSlot];
    	}
    }

    // A null stored program also falls back to defaultCode.
    if(indic==null)
    {
    	indic=defaultCode;
    }

    // Result slots start at 24, because 8 is added before the first record.
    nextSlot=16;

	  int indiSize=indic.length;
	  // One entry per condition part, hence the cap of 16 parts.
	  boolean res[]=new boolean[16],resn[]=new boolean[16];
	  int count[]=new int[16];

	  int buySlot=-1,sellSlot=-1,buySlot2=-1,coverSlot=-1;
	  // Multipliers of 100 read stop and profit values in percent, and 10000 in hundredths of a
	  // percent.
	  int stopLoss=0,stopTrail=0,stopMul=100,takeProfit=0,profitMul=100,startDate=0;
	  boolean writeEquity=true,inc;

	  // A first entry of 32 marks a header record; without one there are no stops, no start date,
	  // and the run is long.
	  if(indic[0]==32)
	  {
		  int profitMode=indic[2];
		  int profitValue=indic[3];
		  int stopMode=indic[4];
		  int stopValue=indic[5];
		  int direction=indic[6];
		  startDate=indic[7];

		  // Stop modes 0 and 2 are fixed stop losses and 1 and 3 are trailing stops; 2 and 3 use
		  // the 10000 scale, so stopValue 250 in mode 2 exits below 97.5% of entry. Other modes
		  // set no stop.
		  if(stopMode==0)     {stopLoss=stopValue;}
		  else
		  if(stopMode==1)     {stopTrail=stopValue;}
		  else
		  if(stopMode==2)
		  {
			  stopMul=10000;
			  stopLoss=stopValue;
		  }
		  else
		  if(stopMode==3)
		  {
			  stopMul=10000;
			  stopTrail=stopValue;
		  }

		  // Profit mode 0 uses percent, mode 1 hundredths of a percent, and any other mode sets no
		  // take profit.
		  if(profitMode==0)   {takeProfit=profitValue;}
		  else
		  if(profitMode==1)   {profitMul=10000;takeProfit=profitValue;}

		  // pad short dates to the yyyymmdd form
		  while(startDate>0 && startDate<19000101){startDate*=10;}

		  // Direction 1 is short; any other value trades long.
		  inc=direction!=1;
	  }
	  else
	  {
		  inc=true;
	  }

	  int first=0;
	  // last is one past the final bar; first is moved toward the start date below.
	  int last=dataSet.length;

	  // The first 7 series are shared by reference with dataSet, so dataNew reads the chart's
	  // dates (slot 0) and opens (slot 1) without copying.
	  for(int i=0;i<7;i++)
    {
	    dataNew.data[i]=dataSet.data[i];
    }

    // Slot 13 holds the equity curve or, when a record is flagged for plotting, that record's
    // series.
    double equity[]=dataNew.ensureSeries(13,last);
    double Open[]=dataNew.data[1];
    int extraBars;

    if(startDate>0)
    {
    	double dates[]=dataNew.data[0];

    	// Bars dated before startDate get no equity, and first ends on the last of them: with bars
    	// 0 to 4 before the date, first becomes 4, and with none it stays 0.
    	for(int bar=0;bar<last && startDate>0 && dates[bar]<startDate;bar++)
    	{
    		equity[bar]=Double.NaN;
    		first=bar;
    	}

    	// The current date is read from Config once and then reused.
    	if(currentDate==0)
    	{
    		currentDate=(int)Config.getSetting(Config.CURRENT_DATE);
    	}

    	// Extra history grows with the years between the start date and now: from 20150000 to
    	// 20180615 is 3 years, giving 459 bars, plus 300 for the current chart.
    	int bars=(currentDate/10000-startDate/10000)*153;
    	extraBars=(dataSet==currentChart?300:0)+bars;

    	// The bar periods listed below multiply that count; with period 30 the 459 becomes 6885.
    	int factor=1;
    	switch(dataSet.period)
    	{
    		case 5:  factor=80;break;
    		case 10: factor=40;break;
    		case 15: factor=30;break;
    		case 30: factor=15;break;
    		case 60: factor=7;break;
    		case 62: factor=4;break;
    		case 64: factor=2;break;
    		default: break;
    	}

    	if(factor>1)
    	{
    		extraBars*=factor;
    	}
    }
    else
    {
    	first=0;
    	// Without a start date the run covers all bars and asks for 30 extra bars.
    	extraBars=30;
    }

	  dataNew.length=last;
	  boolean special=false;

	  for(int period=16;period<indiSize;period+=16)
	  {
		  int indi=indic[period];
		  nextSlot+=8;
		  boolean moved=false;

		  switch(indi)
		  {
		  	case 1: // indicator
		  	{
				  int slm=indic[period+1];
				  int slp=indic[period+2];
				  int value1=indic[period+3];
				  int value2=indic[period+4];
				  int value3=indic[period+5];
				  int value4=indic[period+6];
				  int arg1,arg2;

				  if(slm!=281 && slm!=112 && slm!=228)
				  {
					  if(slm<200 && slm!=108)
					  {
						  arg2=0;
						  arg1=value1;
					  }
					  else
					  {
						  arg2=value2;
						  arg1=value1;
						  value2=value4;
					  }
				  }
				  else
				  {
					  arg1=0;
					  value3=value2;
					  arg2=value1;
					  value2=value4;
				  }

				  if(slp==0){slp=1;}

        	// Codes from 101 to 499 ask for four times their largest parameter in history, or more
        	// if more was already asked: a largest parameter of 14 gives 56.
        	if(slm>=101 && slm<500)
        	{
        		extraBars=Math.max(extraBars,Math.max(arg1,Math.max(arg2,value3))<<2);
        	}

        	dataNew.computeInto(dataNew,slm,arg1,arg2,value3,value2,slm,false,scale,slp,nextSlot);

				  // Code 113 marks the result as special.
				  if(slm==113){special=true;}

  				// Entry +9 set to 1 plots this record: its series is copied into slot 13, the
  				// color follows the code, and writeEquity is cleared so the trading pass leaves
  				// slot 13 alone.
  				if(indic[period+9]==1)
  				{
  				  for(int bar=0;bar<last;bar++)
  				  {
  				  	equity[bar]=dataNew.data[nextSlot][bar];
  				  }

  					int color=ColorTable.colorFor(slm,slm,true);
  					if(color==0){color=defaultColor;}
  					dataNew.color=color;
  					// colorSet stays false, but the default-color step at the end also needs
  					// writeEquity, which is cleared below.
  					dataNew.colorSet=false;

  					double levValu[]=dataNew.levels;
  					int levCount=0;

  					// collect the constant levels compared against this slot
  					for(int ii=period+16;ii<indiSize;ii+=16)
  					{
  						int op=indic[ii];
						  if(op==3||op==4||op==5||op==6||op==2||op==20||op==21)
						  {
						  	int type1=indic[ii+2];
						  	int ref1=indic[ii+3];
						  	int type2=indic[ii+5];
						  	int ref2=indic[ii+6];

						  	// A later comparison counts when exactly one side is a series reading
						  	// this slot and the other side is a constant. Up to the length of the
						  	// levels array (4 when it is new) such constants are kept, and the
						  	// rest is padded with NaN.
						  	if(type1==1&&ref1==nextSlot&&type2!=1||type2==1&&ref2==nextSlot&&type1!=1)
                {
                	if(levValu==null){levValu=new double[4];}

                	if(levCount>=levValu.length){break;}

                	levValu[levCount++]=type1!=1?ref1:ref2;
                }
						  }
  					}

  					if(levValu!=null)
  					{
  						while(levCount<levValu.length){levValu[levCount++]=Double.NaN;}

  						dataNew.levels=levValu;
  					}

  					writeEquity=false;
  				}
  				break;
  			}

		  	case 2: // condition
		  	case 3:
		  	case 4:
		  	case 5:
		  	case 6:
		  	{
		      // Fixed signal slots 15 to 18 for opcodes 3 to 6, and the record's own slot for
		      // opcode 2.
		      int slc=indi-3+13+2;
		      if(indi==2){slc=nextSlot;}
		      double slots[]=dataNew.ensureSeries(slc,last);

		      buySlot=indi==3?slc:buySlot;
		      sellSlot=indi==4?slc:sellSlot;
		      buySlot2=indi==4?slc:buySlot2;
		      coverSlot=indi==4?slc:coverSlot;

		      int end;
		      for(end=period+16;end<indiSize && (indic[end]==21||indic[end]==20);end+=16){}

		      int parts=end-period>>4;
		      if(parts>16){parts=16;}

		      for(int i0=0;i0<resn.length;i0++)
	        {
          	count[i0]=0;
          	resn[i0]=false;
	        }

		      int clearTo=first;

				  for(int i0=0;i0<parts;i0++)
				  {
					  int subp=(i0<<4)+period;
			  	  if(indic[subp+4]==6)
				    {
				    	subp+=6;
				    	clearTo=Math.min(clearTo,first-indic[subp]);
				    }
				  }

		      if(clearTo<0){clearTo=0;}

		      // Bars are computed from first, so the blanking below runs only when clearTo equals
		      // first; bt never reaches an earlier clearTo.
		      int bt=first;
		      boolean prevValb=false;

		      while(bt<last)
		      {
				  	for(int i0=0;i0<parts;i0++)
				  	{
					    int subpo=(i0<<4)+period;
					    res[i0]=false;
				      int not=indic[subpo+4],sl=indic[subpo+2],extra=indic[subpo+3];
				      int sl2=indic[subpo+5],extra2=indic[subpo+6];

				      double others[]=null,others2[]=null;

							// Operands typed 1 read series slots; all others are constants taken
							// from the program.
							if(sl==1 && extra>0 && extra<dataNew.data.length)
							{
								others=dataNew.data[extra];
							}

							if(sl2==1 && extra2>0 && extra2<dataNew.data.length)
							{
								others2=dataNew.data[extra2];
							}

				      if((sl!=1||others!=null)&&(sl2!=1||others2!=null))
				      {
				        double value1=extra;
				        double value2=extra2;

					      if(sl==1)
					      {
					      	if(bt>=others.length){break;}
					      	value1=others[bt];
					      }
					      if(sl2==1)
					      {
					      	if(bt>=others2.length){break;}
					      	value2=others2[bt];
					      }

					      if(value1==value1 && value2==value2)
					      {
					      	boolean hit=false;

					      	switch(not)
					      	{
					      	  case 1: // greater
					      	  	hit=value1>value2;
					      	  	break;
					      	  case 2: // less
					      	  	hit=value1<value2;
					      	  	break;
					      	  case 3: // equal
					      	  	hit=value1==value2;
					      	  	break;
					      	  case 4: // crosses up
					      	  	hit=count[i0]<0&&value1>value2;
					      	  	count[i0]=value1>value2?1:-1;
					      	  	break;
					      	  case 5: // crosses down
					      	  	hit=count[i0]>0&&value1<value2;
					      	  	count[i0]=value1>value2?1:-1;
					      	  	break;
					      	  case 6: // a value was present within the last extra2 bars
					      	  	hit=false;
					      	  	if(value1==value1 && sl==1)
					      	  	{
					      	  		if(extra2==0)
					      	  		{
					      	  			hit=true;
					      	  			break;
					      	  		}

					      	  		int obar=bt-extra2;
					      	  		if(obar<0){obar=0;}

					      	  		for(;obar<bt;obar++)
					      	  		{
					      	  			if(others[obar]==others[obar]){hit=true;break;}
					      	  		}
					      	  	}
					      	  	break;
					      	  default:
					      	  	break;
					      	}

					      	res[i0]=hit;
					      	resn[i0]=hit;
					      }
				      }
					  }

				    // Parts combine left to right without precedence: results true, false, true
				    // with opcodes condition, 20, 21 give true and false = false, then false or
				    // true = true.
				    boolean valb=res[0];
				    boolean started=false;

					  for(int i0=0;i0<parts;i0++)
					  {
				  	  int subpo=period+(i0<<4);
				  	  boolean outre=res[i0];

				  	  if(!started){valb=outre;}

				      if(indic[subpo]==21)
				      {
				        valb=valb||outre;
				      }
		          else
		          if(indic[subpo]==20)
		          {
		            valb=valb&&outre;
		          }

				      started=true;
					  }

		        slots[bt]=valb?Open[bt]:Double.NaN;

	      	  if(false)
	      	  {
	      		  ((double[])null)[bt]=prevValb && !valb?Open[bt]:Double.NaN;
	      	  }

	          if(bt==clearTo)
	          {
			        for(int i0=0;i0<clearTo;i0++)
			        {
			          slots[i0]=Double.NaN;
					    }
	          }

	          bt++;
	          prevValb=valb;
	        }

	      	period=end-16;
				  break;
		  	}

		  	case 10: // add
		  	case 11: // sub
		  	case 12: // mul
		  	case 13: // div
		  	case 14: // avg
		  	case 15: // max
		  	case 16: // min
		  	case 17: // percent
		  	case 18: // move
		  	{
		      int slc=indic[period+1];
		      int slp=indic[period+2];
		      int sl=indic[period+3];
		      int lev=indic[period+4];

				  double others[]=null,others2[]=null;

				  if(slc==1 && slp>0 && slp<dataNew.data.length)
				  {
				  	others=dataNew.data[slp];
				  }

	        if(sl==1 && lev>0 && lev<dataNew.data.length)
	        {
		        others2=dataNew.data[lev];
	        }

	        // Skips the record when a series operand is missing, leaving its slot unchanged.
	        if((slc!=1 || others!=null) && (sl!=1 || others2!=null))
		      {
		        double nxt[]=dataNew.ensureSeries(nextSlot,last);

		        int from;
		      	if(indi==18)
		      	{
		      		from=first-lev;
		      		if(from<0){from=0;}
		      	}
		      	else
		      	{
		      		from=first;
		      	}

			    	for(int bt=from;bt<last;bt++)
				    {
			        if((slc!=1||others!=null)&&(sl!=1||others2!=null))
				    	{
					    	double dv1=slp,dv2=lev;

					      if(slc==1)
					      {
					      	if(bt>=others.length){break;}
					      	dv1=others[bt];
					      }
					    	if(sl==1)
					    	{
					      	if(bt>=others2.length){break;}
					      	dv2=others2[bt];
					    	}

				        // Averages two operands, or three when +6 names a third, which is a series
				        // if +5 is 1 and a constant otherwise: 10, 20 and constant 30 give 20. NaN
				        // in a series third operand gives NaN, and NaN in either of the first two
				        // leaves the bar unwritten.
				        if(indi==14)
				        {
				        	if(dv1==dv1 && dv2==dv2)
				        	{
				        		int third=indic[period+6];

				        		if(third==0)
				        		{
				        			nxt[bt]=(dv1+dv2)/2.0;
				        		}
				        		else
				        		if(indic[period+5]==1)
				        		{
				        			double buf[]=null;
				        			if(third>0 && third<dataNew.data.length)
				        			{
				        				buf=dataNew.data[third];
				        			}

				        			if(buf!=null && bt<buf.length && buf[bt]==buf[bt])
				        			{
				        				nxt[bt]=(buf[bt]+(dv2+dv1))/3.0;
				        			}
				        			else
				        			{
				        				nxt[bt]=Double.NaN;
				        			}
				        		}
				        		else
				        		{
				        			nxt[bt]=(third+(dv2+dv1))/3.0;
				        		}
				        	}
				        }
				        else
            	  if(indi==18) // move
      				  {
      					  // Here the shift comes from the right operand's value, so it can vary
      					  // from bar to bar when that operand is a series.
      					  int obar=bt+(int)dv2; // target bar

      					  if(obar>=0 && obar<nxt.length)
      					  {
      						  nxt[obar]=dv1;

      						  if(!moved)
      						  {
      							  for(int i0=0;i0<obar;i0++)
      							  {
      								  nxt[i0]=Double.NaN;
      							  }
      							  moved=true;
      						  }
      					  }
      				  }
				        else
				        if(dv1==dv1 && dv2==dv2)
					      {
					      	if(indi==17)
					      	{
						        nxt[bt]=dv1*dv2/100.0;
					      	}
					      	else
				        	if(indi==15) // max
				        	{
				        		nxt[bt]=Math.max(dv1,dv2);
				        	}
				        	else
				        	if(indi==16) // min
				        	{
				        		nxt[bt]=Math.min(dv1,dv2);
				        	}
				        	else
				        	{
				        		nxt[bt]=indi==10?dv1+dv2
				        				:indi==11?dv1-dv2
				        				:indi==12?dv1*dv2:dv2==0.0?Double.NaN:dv1/dv2;
				        	}
					      }
				        else
				        {
				        	nxt[bt]=Double.NaN;
				        }
				    	}

		          // After the first bar, blanks everything before from.
		          if(bt==from)
		          {
				        for(int i0=0;i0<from;i0++)
				        {
				          nxt[i0]=Double.NaN;
						    }
		          }
				    }
					}

  				if(indic[period+9]==1)
  				{
  				  for(int bar=0;bar<last;bar++)
  				  {
  				  	equity[bar]=dataNew.data[nextSlot][bar];
  				  }

  					// Arithmetic records take their plot color from code 290.
  					int color=ColorTable.colorFor(290,290,true);
  					if(color==0){color=defaultColor;}
  					dataNew.color=color;
  					dataNew.colorSet=false;

  					double levValu[]=dataNew.levels;
  					int levCount=0;

  					// collect the constant levels compared against this slot
  					for(int ii=period+16;ii<indiSize;ii+=16)
  					{
  						int op=indic[ii];
						  if(op==3||op==4||op==5||op==6||op==2||op==20||op==21)
						  {
						  	int type1=indic[ii+2];
						  	int ref1=indic[ii+3];
						  	int type2=indic[ii+5];
						  	int ref2=indic[ii+6];

						  	if(type1==1&&ref1==nextSlot&&type2!=1||type2==1&&ref2==nextSlot&&type1!=1)
                {
                	if(levValu==null){levValu=new double[4];}

                	if(levCount>=levValu.length){break;}

                	levValu[levCount++]=type1!=1?ref1:ref2;
                }
						  }
  					}

  					if(levValu!=null)
  					{
  						while(levCount<levValu.length){levValu[levCount++]=Double.NaN;}

  						dataNew.levels=levValu;
  					}

  					writeEquity=false;
  				}
			    break;
		  	}

		  	default:
		  		break;
		  }
	  }

	  double lastValue,firstEntry;
	  int entries,losses;

	  if(sellSlot<=0 && buySlot<=0)
	  {
	  	losses=0;
	  	entries=0;
	  	lastValue=Double.NaN;
	  	firstEntry=Double.NaN;
	  }
	  else
	  {
      boolean useLoss=stopLoss!=0||stopTrail!=0;
      boolean useStops=useLoss||takeProfit!=0;

	    if(inc) // long
	    {
		    double buys[]=buySlot>0?dataNew.data[buySlot]:null;
		    double buys2[]=buySlot2>0?dataNew.data[buySlot2]:null;
		    double sells[]=sellSlot>0?dataNew.data[sellSlot]:null;

		    double entry=Double.NaN,low=0,high=0,profit=0,offset=0;
		    boolean wasIn=false,inPos=false;
		    losses=0;
		    entries=0;
		    lastValue=Double.NaN;
		    firstEntry=Double.NaN;

		    while(first<last)
		    {
		      double buy=buys==null?Double.NaN:buys[first];
		      double sell=sells==null?Double.NaN:sells[first];
		      double buy2=buys2==null?Double.NaN:buys2[first];
		      double curr=Open[first];

		      check:
		      {
		        if(useStops && inPos && curr==curr && entry==entry)
		        {
		          if(useLoss)
		          {
		            if(stopLoss!=0 && curr<(stopMul-stopLoss)*entry/stopMul) // stop loss
		            {
		              lastValue=curr+offset;
		              // When slot 13 holds a plotted series, only lastValue is updated.
		              if(writeEquity){equity[first]=lastValue;}
		              wasIn=false;
		              inPos=false;
		              losses=entry>curr?losses+1:losses;
		              low=curr;
		              profit+=curr-entry;
		              entry=curr;
		              high=curr;
		              break check;
		            }

		            if(stopTrail!=0 && curr<(stopMul-stopTrail)*high/stopMul) // trailing stop
		            {
		              lastValue=curr+offset;
		              if(writeEquity){equity[first]=lastValue;}
		              profit=curr-entry+profit;
		              if(entry>curr){losses++;}
		              wasIn=false;
		              inPos=false;
		              entry=curr;
		              low=curr;
		              high=curr;
		              break check;
		            }
		          }

		          if(takeProfit!=0 && curr>(profitMul+takeProfit)*entry/profitMul) // take profit
		          {
		            lastValue=curr+offset;
		            if(writeEquity){equity[first]=lastValue;}
		            profit=curr-entry+profit;
		            if(entry>curr){losses++;}
		            wasIn=false;
		            inPos=false;
		            entry=curr;
		            low=curr;
		            high=curr;
		            break check;
		          }
		        }

		        // Long: a sell signal closes the position, otherwise a buy or second-buy signal
		        // opens it; with neither, the state carries over.
		        if(sell==sell)
		        {
		          inPos=false;
		        }
		        else
		        if(buy==buy || buy2==buy2)
		        {
		          inPos=true;
		        }

		        if(!inPos && !wasIn || curr!=curr)
		        {
		          if(writeEquity){equity[first]=Double.NaN;}
		        }
		        else
		        if(wasIn && !inPos) // exit
		        {
		          lastValue=curr+offset;
		          if(writeEquity){equity[first]=lastValue;}
		          profit=entry==entry?curr-entry+profit:profit;
		          if(entry>curr){losses++;}
		          entry=curr;
		          high=curr;
		          low=curr;
		        }
		        else
		        if(inPos && !wasIn) // entry
		        {
		          if(entry==entry)
		          {
		            offset=entry-curr+offset;
		          }
		          else
		          {
		            firstEntry=curr;
		          }
		          entries++;
		          lastValue=curr+offset;
		          if(writeEquity){equity[first]=lastValue;}
		          high=curr;
		          entry=curr;
		          low=curr;
		        }
		        else
		        {
		          if(curr>high){high=curr;}
		          if(curr<low){low=curr;}
		          lastValue=curr+offset;
		          if(writeEquity){equity[first]=lastValue;}
		        }

		        wasIn=inPos;
		      }

		      // first doubles as the bar cursor, so it ends equal to last.
		      first++;
		    }
	    }
	    else // short
	    {
		    double buys[]=buySlot>0?dataNew.data[buySlot]:null;
		    double sells[]=sellSlot>0?dataNew.data[sellSlot]:null;
		    double covers[]=coverSlot>0?dataNew.data[coverSlot]:null;

		    double entry=Double.NaN,low=0,high=0,profit=0,offset=0;
		    boolean wasIn=false,inPos=false;
		    losses=0;
		    entries=0;
		    lastValue=Double.NaN;
		    firstEntry=Double.NaN;

		    while(first<last)
		    {
		      double buy=buys==null?Double.NaN:buys[first];
		      double sell=sells==null?Double.NaN:sells[first];
		      double cover=covers==null?Double.NaN:covers[first];
		      double curr=Open[first];

		      check:
		      {
		        if(useStops && inPos && curr==curr && entry==entry)
		        {
		          if(useLoss)
		          {
		            // Short stop loss above entry: stopLoss 5 with stopMul 100 and entry 200 exits
		            // once the open rises above 210.
		            if(stopLoss!=0 && curr>(stopMul+stopLoss)*entry/stopMul) // stop loss
		            {
		              lastValue=curr+offset;
		              if(writeEquity){equity[first]=lastValue;}
		              wasIn=false;
		              inPos=false;
		              losses=entry<curr?losses+1:losses;
		              low=curr;
		              profit+=curr-entry;
		              entry=curr;
		              high=curr;
		              break check;
		            }

		            if(stopTrail!=0 && curr>(stopMul+stopTrail)*low/stopMul) // trailing stop
		            {
		              lastValue=curr+offset;
		              if(writeEquity){equity[first]=lastValue;}
		              profit=curr-entry+profit;
		              if(entry<curr){losses++;}
		              wasIn=false;
		              inPos=false;
		              entry=curr;
		              low=curr;
		              high=curr;
		              break check;
		            }
		          }

		          if(takeProfit!=0 && curr<(profitMul-takeProfit)*entry/profitMul) // take profit
		          {
		            lastValue=curr+offset;
		            if(writeEquity){equity[first]=lastValue;}
		            profit=curr-entry+profit;
		            if(entry<curr){losses++;}
		            wasIn=false;
		            inPos=false;
		            entry=curr;
		            low=curr;
		            high=curr;
		            break check;
		          }
		        }

		        // Short: a sell signal opens the position, otherwise a buy or cover signal closes
		        // it.
		        if(sell==sell)
		        {
		          inPos=true;
		        }
		        else
		        if(buy==buy || cover==cover)
		        {
		          inPos=false;
		        }

		        if(!inPos && !wasIn || curr!=curr)
		        {
		          if(writeEquity){equity[first]=Double.NaN;}
		        }
		        else
		        if(wasIn && !inPos) // exit
		        {
		          lastValue=curr+offset;
		          if(writeEquity){equity[first]=lastValue;}
		          profit=entry==entry?curr-entry+profit:profit;
		          if(entry<curr){losses++;}
		          entry=curr;
		          high=curr;
		          low=curr;
		        }
		        else
		        if(inPos && !wasIn) // entry
		        {
		          if(entry==entry)
		          {
		            // As for long runs, offset lets equity resume at the last exit level when a
		            // new short starts.
		            offset=entry-curr+offset;
		          }
		          else
		          {
		            firstEntry=curr;
		          }
		          entries++;
		          lastValue=curr+offset;
		          if(writeEquity){equity[first]=lastValue;}
		          high=curr;
		          entry=curr;
		          low=curr;
		        }
		        else
		        {
		          if(curr>high){high=curr;}
		          if(curr<low){low=curr;}
		          lastValue=curr+offset;
		          if(writeEquity){equity[first]=lastValue;}
		        }

		        wasIn=inPos;
		      }

		      first++;
		    }
	    }
	  }

	  dataNew.firstEntry=firstEntry;
	  dataNew.lastValue=lastValue;
	  dataNew.entryCount=entries;
	  dataNew.lossCount=losses;
	  dataNew.shortMode=!inc;
	  // Results for the caller, including the history request extraBars and the special flag.
	  dataNew.specialIndicator=special;
	  dataNew.extraBars=extraBars;

	  // The default color applies only to equity output that has no color yet.
	  if(!dataNew.colorSet && writeEquity)
	  {
	    dataNew.color=0x338800;
	    dataNew.colorSet=true;
	  }
  }
}
