package com.branerix.xmg.runtime;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

/**
 * State is kept across processPanel calls. The last* fields snapshot the panel position, and keys
 * and modifiedLineNumbers keep growing over the conversation.
 */
public class BobXMe implements RoutSockListener
{ private String orgInstructionName = "";
  protected FactSock bpcsFS;
  private Nug lastBobsBack;
  private Nug retMsg;
  private String gateway;
  private Nug curMap;
  protected Nug bobsBack;
  private NugCur nccurAct;
  private int actCnt;
  private Nug curPan;
  private Nug curPro;
  private Nug curPanNum;
  private Nug curPanName;
  private int lastActCnt;
  private Nug lastCurPro;
  private Nug lastCurPan;
  private NugCur nclastCurAct;
  private Nug lastCurPanNum;
  private Nug lastCurPanName;
  private Nug lastErrorExit;
  private Nug lastErrorAction;
  private Nug fullMsg;
  private Nug lastOccurrence;

  private Nug errorExit;
  private Nug errorAction;

  private Nug exceptionReturn;
  private boolean allowRepeat = false;
  private Nug lineAlias = lLine;
  private Nug validateElement;
  private Nug keys;
  private Nug modifiedLineNumbers = new Nug();

  public static final Nug lPath = Lug.really("Path");
  public static final Nug lReturn = Lug.really("Return");
  public static final Nug lValue = Lug.really("Value");
  public static final Nug lReply = Lug.really("Reply");
  public static final Nug lSubfile = Lug.really("Subfile");
  public static final Nug lSubfileLines = Lug.really("SubfileLines");
  public static final Nug lName = Lug.really("Name");
  public static final Nug lLine = Lug.really("Line");
  public static final Nug lObject = Lug.really("Object");
  public static final Nug lAggregate = Lug.really("Aggregate");
  public static final Nug lIgnoreMapping = Lug.really("IgnoreMapping");
  public static final Nug lAllowRepeat = Lug.really("AllowRepeat");
  public static final Nug lDetail = Lug.really("Detail");
  public static final Nug lLoop = Lug.really("Loop");
  public static final Nug lBeginAction = Lug.really("BeginAction");
  public static final Nug laccept = Lug.really("Accept");
  public static final Nug lFocusField = Lug.really("FocusField");
  public static final Nug lAcknowledge = Lug.really("Acknowledge");
  public static final Nug lAlias = Lug.really("Alias");
  public static final Nug lDerive = Lug.really("Derive");
  public static final Nug lLocateRow = Lug.really("LocateRow");
  public static final Nug lEarlyExit = Lug.really("EarlyExit");
  public static final Nug lForcedValue = Lug.really("ForcedValue");
  public static final Nug lLinePanelLoop = Lug.really("LinePanelLoop");
  public static final Nug lNoTopLine = Lug.really("NoTopLine");
  public static final Nug lAlternateAction = Lug.really("AlternateAction");
  public static final Nug lOldDerive = Lug.really("OldDerive");
  public static final Nug lOldAcknowledge = Lug.really("OldAcknowledge");
  public static final Nug lAddDerived = Lug.really("AddDerived");
  public static final Nug lReference = Lug.really("Reference");
  public static final Nug lActionInclude = Lug.really("ActionInclude");
  public static final Nug lKeys = Lug.really("Keys");
  public static final Nug lDateFormat = Lug.really("DateFormat");
  public static final Nug lxpath = Lug.really("xpath");
  public static final Nug lAutomaticLocator = Lug.really("AutomaticLocator");
  public static final Nug lRow = Lug.really("Row");
  public static final Nug lname = Lug.really("name");
  public static final Nug lemptyrow = Lug.really("emptyrow");
  public static final Nug lbreaklines = Lug.really("breaklines");
  public static final Nug ldefaultValue = Lug.really("defaultValue");
  public static final Nug laddInbound = Lug.really("addInbound");
  public static final Nug lValidateElement = Lug.really("ValidateElement");
  public static final Nug lLineNumber = Lug.really("LineNumber");
  public static final Nug lDeleteThis = Lug.really("DeleteThis");


  // Maps the current panel's fields between the message and the panel, applying the action's directives.
  private Nug processPanel(NugCur ncbob)
  { Nug cline;
    Nug curProMap = null;
    Nug curPanMap = null;
    StringBuffer clipped = new StringBuffer();
    boolean findEmptyRow = false;
    Nug locateRow = null;
    Nug bobLoop = null;
    Nug derive = null;
    Nug earlyExit;
    Nug bobLinePanelLoop = null;
    Nug cmf1, cmf2;
    Nug subActionField = null;
    Nug cl, cmf, val, cLabel, nn, x, cAg, cfm, su, ncln;
    Nug na, saveF, coc, field, defaultValue, removeMe, name;
    Nug subfileLines = null;
    boolean oneLineDone, ignoreMapping = false;
    Nug ack = null, cline2, value, cd, cmf3;
    Nug line = null, cf, nextLine, noTopLine = null;
    Nug alternateAction = null, detail = null, keyRef = null;
    NugCur ncl, ncd;
    String sl, whipped;
    Nug a;
    boolean forceit = true, issoamethod;
    Nug label;
    Nug rowPath = null, path, refElement, cnum;
    String writeCharacter;
    boolean adrcMapping, found;
    NugCur nccf, ncoc, nf, ncsu, ncCurPanMap;
    // The focus field is read before the action cursor is moved. It is appended last, after all
    // mapped fields.
    Nug cFocusField = nccurAct.getL(lFocusField), cmod;
    Nug valueColl = null;
    NugCur oldDerive = null, oldAcknowledge = null;

    ncsu = NugCur.getInst();
    ncoc = NugCur.getInst();
    nf = NugCur.getInst();
    ncCurPanMap = NugCur.getInst();
    nccf = NugCur.getInst();
    ncd = NugCur.getInst();
    ncl = NugCur.getInst();

    //  Cache before processing values for Error Paths
    lastActCnt = actCnt;
    lastCurPro = curPro;
    lastCurPan = curPan;
    nclastCurAct = nccurAct;
    lastCurPanNum = curPanNum;
    lastCurPanName = curPanName;
    lastErrorExit = errorExit;
    lastErrorAction = errorAction;

    // The date format is applied before either early return, so it also takes effect on those
    // paths.
    if (ncbob.getColl().getIA(lDateFormat) != null)
    { bpcsFS.setZPA(ncbob.getColl().getIA(lDateFormat).eI());
    }
    //   Direct outbound values from execption panel
    if (exceptionReturn != null && lastBobsBack != null)
    { bobsBack = new Nug("", lReply);
      bobsBack.replL(exceptionReturn);
      Lug.buzz("BobXMe processPanel Found execption return " + exceptionReturn.eS());
      exceptionReturn = null;
      lastBobsBack = null;
      return bobsBack;
    }

    //   process any reference pannels
    if (nccurAct.getL(lActionInclude) != null)
    { hdlActionInclude(ncbob);
      return null;
    }

    // Off for each panel. Only the breaklines split turns it on.
    allowRepeat = false; // turn allowrepeat off by default
    if ((cfm = nccurAct.getL(lReturn)) != null)
    {
      // This is reached with exceptionReturn set only when lastBobsBack was null. In that case the
      // pending exception value is sent in place of the action's Return.
      if (exceptionReturn != null)
      {
        bobsBack.insTail(exceptionReturn);
      }
      else
      { bobsBack.insTail(cfm);
      }
    }
    // Cleared here so an exception return is never carried into a later panel.
    exceptionReturn = null;

    if ((curProMap = curMap.getStr(curPro.eS(), true)) != null)
    {
      curPanMap = curProMap.getStr(curPan.eS(), true);
      ncCurPanMap.setColl(curPanMap);
      // LocateRow is also picked up in the loop below, so the last LocateRow entry in the action
      // is the one used.
      if ((cfm = nccurAct.getL(lLocateRow)) != null)
      { locateRow = cfm;
        rowPath = locateRow.getL(lRow);
      }
      nccurAct.clear();
      while ((cfm = nccurAct.getNext()) != null)
      { if (cfm.eLabel() == lLocateRow)
        { locateRow = cfm;
          rowPath = locateRow.getL(lRow);
          if (cfm.getIA(lbreaklines, false))
          { if (valueColl == null)
            { valueColl = new Nug((Object)null);
            }
            else
            { valueColl.aO(null);
            }
            if (rowPath != null)
            { Nug holdBreakLines = new Nug();
              // Each row found is deleted from fullMsg right after it is stored, so the same
              // rowPath lookup returns the next row and the loop ends once none are left.
              while ((cLabel = getPathValue(fullMsg, rowPath, valueColl)) != null)
              {
                holdBreakLines.insTail(cLabel);
                delThisR(fullMsg, cLabel);
              }
              if ((cLabel = holdBreakLines.getHead()) != null)
              {
                while (cLabel != null)
                { breakLines((Nug)valueColl.eO(), cfm, cLabel, 50);
                  cLabel = holdBreakLines.getNext();
                }
                findEmptyRow = true;
                allowRepeat = true;
              }
            }
          }
        }
        else if (cfm.eLabel() == lOldDerive)
          oldDerive = cfm.getNCColl();
        else if (cfm.eLabel() == lOldAcknowledge)
          oldAcknowledge = cfm.getNCColl();
        else if (cfm.eLabel() == lLoop)
          bobLoop = cfm;
        else if (cfm.eLabel() == lEarlyExit)
          earlyExit = cfm;
        else if (cfm.eLabel() == lAutomaticLocator)
        {
          if ((field = fndAttrib(ncCurPanMap, cfm.getIA(lxpath))) != null)
            setPathValue(fullMsg, field, new Nug(orgInstructionName != null && orgInstructionName.equalsIgnoreCase("Replace") ? 2 : 1, field.eLabel()));
        }
        else if (cfm.eLabel() == lForcedValue)
        { if (rowPath == null && cfm.getIA(lLine) != null && fullMsg.getL(lineAlias) == null)
            forceit = false;
          else if (rowPath != null && (cmf3 = getPathValue(fullMsg, rowPath)) == null)
            forceit = false;
          nf.setColl(cfm);
          nextLine = null;
          while (forceit && (label = nf.getNext()) != null)
          {
            Lug.buzz("BobXMe ForcedValue", label, null);
            if ((field = fndAttrib(ncCurPanMap, label.getIA(lxpath))) != null || (field = ncCurPanMap.getL(label.eLabel())) != null)
            {
              if (!findEmptyRow)
              {
                // findEmptyRow stays true once any label sets it.
                findEmptyRow = label.getIA(lemptyrow, false);
              }
              // A line field with no value in the first line is written into every element
              // labelled lineAlias, not only the first one.
              if (rowPath == null && field.getIA(lLine, false) && lineAlias != null && getPathValue(fullMsg.getL(lineAlias), label) == null)
              {
                NugCur nc = NugCur.getInst(fullMsg);
                Nug n = null;
                while ((n = nc.getNext()) != null)
                {
                  if (n.eLabel() == lineAlias)
                  {
                    setPathValue(n, label, new Nug(label.eS(), label.eLabel()));
                  }
                }
                nc.release();
              }
              else
              {
                if ((x = label.getIA(lxpath)) != null)
                { if (rowPath == null || x.eS().length() < rowPath.getIA(lxpath).eS().length() || !rowPath.getIA(lxpath).eS().equalsIgnoreCase(x.eS().substring(0, rowPath.getIA(lxpath).eS().length())))
                  { if ((na = label.getIA(lname)) == null || na.eS().equalsIgnoreCase(orgInstructionName != null ? orgInstructionName.substring(0, na.eS().length() > orgInstructionName.length() ? orgInstructionName.length() : na.eS().length()) : ""))
                    { if ((cmf = getPathValue(fullMsg, field)) == null)
                      { setPathValue(fullMsg, field, new Nug(label.eS(), label.eLabel()));
                      }
                      else
                      {
                        cmf.aS(label.eS());
                      }
                    }
                    else if (forceit)
                    {
                      setPathValue(fullMsg, field, new Nug(label.eS(), label.eLabel()));
                    }
                  }
                  else if (nextLine == null && (nextLine = getPathValue(fullMsg, rowPath)) == null)
                  {
                    continue;
                  }
                  else if (label.getIA(lname, "Add").equalsIgnoreCase(nextLine.getIA(lname, "Add")))
                  {
                    if ((x = getPathValue(fullMsg, field)) == null)
                    {
                      setPathValue(fullMsg, field, new Nug(label.eS(), label.eLabel()));
                    }
                    else if (nextLine.getL(x.eLabel()) != null)
                    {
                      nextLine.getL(x.eLabel()).aS(label.eS());
                    }
                  }
                  else
                  {
                    setPathValue(fullMsg, field, new Nug(label.eS(), label.eLabel()));
                  }
                }
                else
                { nn = (Nug)label.clone();
                  setPathValue(fullMsg, label, nn);
                  nn = null;
                }
              }
            }
          }
        }
        else if (cfm.eLabel() == lLinePanelLoop)
        { if (fullMsgHasData(fullMsg))
            bobLinePanelLoop = cfm;
        }
        else if (cfm.eLabel() == lIgnoreMapping)
        { if (cfm.eBoo())
            ignoreMapping = true;
        }
        else if (cfm.eLabel() == lSubfileLines)
        { subfileLines = cfm;
        }
        else if (cfm.eLabel() == lKeys)
        { keyRef = cfm;
        }
        else if (cfm.eLabel() == lAcknowledge)
        {
          ack = cfm;
        }
        else if (cfm.eLabel() == lNoTopLine)
        { noTopLine = cfm;
        }
        else if (cfm.eLabel() == lDerive)
        { derive = cfm;
        }
        else if (cfm.eLabel() == lDetail)
        { detail = cfm;
        }
        else if (cfm.eLabel() == lAlternateAction)
        { alternateAction = cfm;
        }
        else if (cfm.eLabel() == lValidateElement)
        { validateElement = cfm;
        }
      }

      // Acknowledge runs on the whole message, and also on the first line unless a Loop directive
      // is present.
      if (ack != null)
      {
        hdlAcks(ack, fullMsg);
        if (bobLoop == null && (cmf = fullMsg.getL(lineAlias)) != null)
          hdlAcks(ack, cmf);
      }
      if (oldAcknowledge != null)
      {
        oldAcknowledge.clear();
        while ((cl = oldAcknowledge.getNext()) != null)
        {
          if ((val = fullMsg.getL(cl.eLabel())) != null)
          {
            Lug.buzz("Value ", val, "");
            if ((cline = retMsg.getL(lObject)) == null)
            { cline = new Nug("|"+gateway+"|", lObject);
              retMsg.insTail(cline);
            }
            // Each acknowledged value is put in front of the Object string. With gateway "G" and
            // values "A" then "B", the string goes "|G|", then "A|G|", then "B_A|G|". The "_" is
            // added only once the string no longer starts with '|'.
            whipped = cline.eS();
            clipped.setLength(0);
            clipped.append(val.eS());
            if (whipped.charAt(0) != '|')
            {
              clipped.append("_");
            }
            clipped.append(whipped);
            cline.aS(clipped.toString());
            Lug.buzz("BobXMe processPanel oldacknowledge " + clipped.toString());
          }
        }
      }
      // Bob fields whose Name matches an alias (ignoring case) are renamed to the map entry's
      // value. Subfile entries search every column of every row.
      while ((cf = ncCurPanMap.getNext()) != null)
      {
        if ((a = cf.getIA(lAlias)) != null)
        {
          sl = a.eS();
          ncbob.clear();
          if (cf.getIA(lSubfile, false))
          {
            while ((cfm = ncbob.getNext()) != null)
            { if (cfm.eLabel() == lSubfile)
              {
                ncsu.setColl(cfm);
                while ((su = ncsu.getNext()) != null)
                {
                  ncoc.setColl(su);
                  while ((coc = ncoc.getNext()) != null)
                  {
                    if ((cmf = coc.getL(lName)) != null && cmf.eS().equalsIgnoreCase(sl))
                    { Lug.buzz("processPanel", "Assigning Alias " + cmf.eS() + ":" + cf.eS());
                      cmf.aS(cf.eS());
                    }
                  }
                }
              }
            }
          }
          else
          {
            while ((cfm = ncbob.getNext()) != null)
            { if ((cmf = cfm.getL(lName)) != null && cmf.eS().equalsIgnoreCase(sl))
              { Lug.buzz("processPanel", "Assigning Alias " + cmf.eS() + ":" + cf.eS());
                cmf.aS(cf.eS());
              }
            }
          }
        }
      }
      // Rewound because the alias pass above used up the cursor.
      ncCurPanMap.clear();
      oneLineDone = false;
      // isSoaMethod sees the instruction name before an empty name is turned into "ACRD". After
      // that, the empty name stays "ACRD" for later calls.
      issoamethod = isSoaMethod(orgInstructionName);
      if (orgInstructionName != null && orgInstructionName.length() == 0)
        orgInstructionName = "ACRD";
      writeCharacter = (issoamethod && orgInstructionName != null && orgInstructionName.length() > 0 ? orgInstructionName.substring(0, 1) : null);
      while (!ignoreMapping && (cf = ncCurPanMap.getNext()) != null)
      { removeMe = cf.getIA(lDeleteThis);
        nccf.setColl(cf);
        if (cf.getIA(lSubfile, false) == false)
        { name = cf.getIA(lname);
          adrcMapping = true;
          cLabel = cf;
          // When writeCharacter is set, a field with a name attribute maps only if that name
          // contains the instruction's first letter (case-sensitive). With "Change", a field named
          // "ACR" maps and one named "AD" does not.
          if (writeCharacter != null && (name = cf.getIA(lname)) != null)
            adrcMapping = (name.eS().indexOf(writeCharacter) > -1);
          if (adrcMapping)
          {
            // With NoTopLine present, neither inner branch runs, so fields taken from the top
            // level are not mapped at all.
            if (oneLineDone == true || cf.getIA(lLine, false) == false || noTopLine != null)
            { if ((cmf = getPathValue(fullMsg, cLabel)) != null && noTopLine == null)
              { if ((field = translateField(false, cmf, nccf, findBobField(ncbob, cf))) != null)
                { bobsBack.insTail(field);
                  if (removeMe != null)
                  {
                    // DeleteThis removes the consumed value from the message after it has been
                    // sent.
                    fullMsg.delThis(cmf);
                  }
                }
                else
                {
                  // If a field fails translation, processPanel stops and returns null without
                  // mapping any more fields.
                  return null;
                }
              }
              else if (noTopLine == null && (defaultValue = cf.getL(ldefaultValue)) != null)
              {
                if ((field = translateField(false, new Nug(defaultValue.eS(), cf.eLabel()), nccf, findBobField(ncbob, cf))) != null)
                {
                  bobsBack.insTail(field);
                }
                else
                {
                  return null;
                }
              }
            }
            else if ((cline2 = fullMsg.getL(lineAlias)) != null)
            {
              if ((cmf = getPathValue(cline2, cLabel)) != null)
              {
                if ((field = translateField(false, cmf, nccf, findBobField(ncbob, cf))) != null)
                {
                  bobsBack.insTail(field);
                  // A plain line value is removed from the line once it has been sent. The line
                  // itself is removed once it is empty, so the next pass reads the next line.
                  if (cLabel.getIA(lxpath, false) == false && cLabel.getIA(lLine, true) && cLabel.getIA(lname) == null)
                  {
                    cline2.delThis(cmf);
                    if (lineEmpty(cline2, lineAlias))
                    {
                      fullMsg.delThis(cline2);
                    }
                  }
                }
              }
            }
            else if ((defaultValue = cf.getL(ldefaultValue)) != null)
            { if ((field = translateField(false, new Nug(defaultValue.eS(), cf.eLabel()), nccf, findBobField(ncbob, cf))) != null)
              { bobsBack.insTail(field);
              }
              else
              {
                return null;
              }
            }
            else if ((cmf = getPathValue(fullMsg, cLabel)) != null && (field = translateField(false, cmf, nccf, findBobField(ncbob, cf))) != null)
            { bobsBack.insTail(field);
            }
          }
        }
      }

    }

    if (oldDerive != null)
    { oldDerive.clear();
      while ((cl = oldDerive.getNext()) != null)
      {
        cAg = cl.getL(lAggregate);
        if ((cmf = getPanelMapField(ncCurPanMap, cl)) != null && (saveF = findBobField(ncbob, cmf)) != null && (val = saveF.getL(lValue)) != null)
        {
          if (cAg == null)
          {
            Lug.buzz("BobXMe", val.eS());
            Lug.buzz("BobXMe", gateway);
            whipped = val.eS()+"|"+gateway+"|";
          }
          else
          {
            // The Aggregate form puts "value|" in front of the string. With gateway "G" and values
            // "1", "2", the string goes "G|", then "1|G|", then "2|1|G|". Whichever branch creates
            // Object first sets its leading form.
            if ((cline = retMsg.getL(lObject)) == null)
            { cline = new Nug(gateway+"|", lObject);
              retMsg.insTail(cline);
            }
            whipped = cline.eS();
            clipped.setLength(0);
            clipped.append(val.eS()+"|");
            clipped.append(whipped);
            cline.aS(clipped.toString());
          }
        }
      }
    }

    if (keyRef != null)
    { if (keys == null)
      { keys = new Nug("", lKeys);
      }
      ncd.setColl(keyRef);
      while ((cd = ncd.getNext()) != null)
      {
        Lug.buzz("Ref Key", cd, "");
        if (cd.eLabel() == lineAlias)
        {
          ncl.setColl(cd);
          ncbob.clear();
          while ((cfm = ncbob.getNext()) != null)
          {
            if (cfm.eLabel() == lSubfile)
            {
              ncsu.setColl(cfm);
              while ((su = ncsu.getNext()) != null)
              {
                ncoc.setColl(su);

                line = null;
                ncl.clear();
                // Key fields are matched in the order of the row's columns, because ncoc is set
                // once per row and not rewound between key fields. A field whose column comes
                // before the previous match in that row is not found.
                while ((cl = ncl.getNext()) != null)
                {
                  if ((cmf = getPanelMapField(ncCurPanMap, cl)) != null)
                  {
                    val = null;
                    while (val == null && (coc = ncoc.getNext()) != null)
                    {
                      if ((cmf2 = coc.getL(lName)) != null && cmf2.eS().equalsIgnoreCase(cmf.eS()) && (val = coc.getL(lValue)) != null)
                      {
                        if (line == null)
                        {
                          line = new Nug("", lineAlias);
                          keys.replL(line);
                        }
                        line.insTail(new Nug(val.eS(), cl.eLabel()));
                      }
                    }
                  }
                }
              }
            }
          }
        }
        else if ((cmf = getPanelMapField(ncCurPanMap, cd)) != null && (saveF = findBobField(ncbob, cmf)) != null && (val = saveF.getL(lValue)) != null)
        {
          // With AddDerived, repeated keys are appended. Otherwise the key goes through replL.
          if (cd.getIA(lAddDerived) != null)
          {
            keys.insTail(new Nug(val.eS(), cd.eLabel()));
          }
          else
          {
            keys.replL(new Nug(val.eS(), cd.eLabel()));
          }
        }
      }
    }

    if (derive != null)
    { ncd.setColl(derive);
      while ((cd = ncd.getNext()) != null)
      {
        Lug.buzz("Derive this", cd, "");
        // Derive goes through line handling when the entry is the line alias, or when its xpath
        // mentions "Line" and the message has a Subfile.
        if (cd.eLabel() == lineAlias || (cd.getIA(lxpath, "").indexOf("Line") > -1 && ncbob.getL(lSubfile) != null))
        {
          // A derive entry with an xpath is wrapped in a one-element list so that it alone is the
          // field list for each row.
          if (cd.getIA(lxpath) != null)
          { ncln = new Nug();
            ncln.insTail(cd);
            ncl.setColl(ncln);
          }
          else
          { ncl.setColl(cd);
          }
          ncbob.clear();
          while ((cfm = ncbob.getNext()) != null)
          {
            if (cfm.eLabel() == lSubfile)
            {
              ncsu.setColl(cfm);
              while ((su = ncsu.getNext()) != null)
              {
                ncoc.setColl(su);

                // Each subfile row starts without a line. The line is created only when a matching
                // value turns up, so rows without matches add nothing.
                line = null;
                ncl.clear();
                while ((cl = ncl.getNext()) != null)
                {
                  if ((cmf = getPanelMapField(ncCurPanMap, cl)) != null)
                  {
                    val = null;
                    while (val == null && (coc = ncoc.getNext()) != null)
                    {
                      if ((cmf2 = coc.getL(lName)) != null && cmf2.eS().equalsIgnoreCase(cmf.eS()) && (val = coc.getL(lValue)) != null)
                      {
                        if (cmf.getIA(lxpath, "").indexOf("LineNumber") > -1)
                        {
                          // Each non-empty line number is recorded only once. Duplicates are
                          // detected by exact string equality.
                          if (!val.eS().equals(""))
                          {
                            found = false;
                            for (cmod = modifiedLineNumbers.getHead(); !found && cmod != null; cmod = modifiedLineNumbers.getNext())
                            {
                              if ((cnum = cmod.getL(lLineNumber)) != null)
                              {
                                if (cnum.eS().equals(val.eS()))
                                  found = true;
                              }
                            }
                            if (!found)
                            {
                              x = new Nug(val.eS(), cd.eLabel());
                              // The list is relabelled to fullMsg's label before every write.
                              modifiedLineNumbers.aLabel(fullMsg.eLabel());
                              setPathValue(modifiedLineNumbers, cmf, x, false, true);
                            }
                          }
                        }
                        else
                        { if (line == null)
                          { line = new Nug("", lineAlias);
                            makeEnvelope(line);
                          }
                          setPathValue(line, cmf, new Nug(val.eS(), cl.eLabel()));
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
        else if ((cmf = getPanelMapField(ncCurPanMap, cd)) != null && (saveF = findBobField(ncbob, cmf)) != null && (val = saveF.getL(lValue)) != null)
        {
          // The value is passed through updateLength before it is stored anywhere.
          val = updateLength(cmf, val);
          x = new Nug(val.eS(), cd.eLabel());
          // For LineNumber with addInbound or AddDerived, the number is recorded once. retMsg is
          // marked "Modified" when the message value changes or a line number is added.
          if ((cmf.getIA(lxpath, "").indexOf("LineNumber") > -1) && (cd.getIA(laddInbound, false) || cd.getIA(lAddDerived) != null))
          {
            found = false;
            for (cmod = modifiedLineNumbers.getHead(); !found && cmod != null; cmod = modifiedLineNumbers.getNext())
            {
              if ((cnum = cmod.getL(lLineNumber)) != null)
              {
                if (cnum.eS().equals(val.eS()))
                  found = true;
              }
            }
            if (!found)
            { modifiedLineNumbers.aLabel(fullMsg.eLabel());
              setPathValue(modifiedLineNumbers, cmf, x, false, true);
              if ((field = getPathValue(fullMsg, cmf)) != null)
              { if (!field.eS().equals(x.eS()))
                { setPathValue(fullMsg, cmf, x);
                  if (!retMsg.getIA(lname, "").equals("Modified"))
                    retMsg.setIA(lname, "Modified");
                }
              }
              else
              {
                setPathValue(fullMsg, cmf, x);
                if (cmf.getIA(lxpath, "").indexOf("LineNumber") > -1)
                {
                  modifiedLineNumbers.aLabel(fullMsg.eLabel());
                  setPathValue(modifiedLineNumbers, cmf, x, false, true);
                  if (!retMsg.getIA(lname, "").equals("Modified"))
                    retMsg.setIA(lname, "Modified");
                }
                else
                {
                  setPathValue(makeEnvelope(null), cmf, x, false, false);
                }
              }
            }
          }
          else
          {
            setPathValue(fullMsg, cmf, x, false, false);
            retMsg.replL(x);
          }
        }
      }
    }

    if (locateRow != null && ncCurPanMap != null)
    {
      cmf = ncbob.getL(lSubfile);
      if (cmf != null)
      { if (hdlBobLoop(locateRow, bobLoop, ncCurPanMap, cmf, subActionField, subfileLines, ack,
              ignoreMapping, noTopLine, alternateAction, detail, findEmptyRow, getDelNextLineProcessing(rowPath, derive)) == false)
        { if (derive != null && chkLineNumberStatus(rowPath, derive) == false)
          {
            attemptDeath("BobLoop Failure", null);
            return null;
          }
        }
      }
    }

    if (cFocusField != null)
    {
      bobsBack.insTail(cFocusField);
    }

    if ((rowPath == null && (cmf1 = fullMsg.getL(lineAlias)) == null) || (rowPath != null && (cmf2 = getPathValue(fullMsg, rowPath)) == null))
    {
      lastOccurrence = null;
      // With no rows left, the action count is taken from the action collection. AllowRepeat on an
      // empty message moves it one further.
      actCnt = nccurAct.getColl().eI();
      Nug ar;

      if (!fullMsgHasData(fullMsg) && (ar = nccurAct.getL(lAllowRepeat)) != null && ar.eBoo())
      {
        actCnt++;
        Lug.buzz("BobXMe", "Resetting action count to " + actCnt);
      }
      if ((value = nccurAct.getL(laccept)) != null)
      {
        // Accept becomes the Return only when fullMsg is completely empty. It replaces any Return
        // added earlier.
        cmf2 = fullMsg.getHead();
        if (cmf2 == null)
        {
          nn = new Nug(value.eS(), lReturn);
          bobsBack.replL(nn);
        }
      }
    }
    if ((bobLinePanelLoop = nccurAct.getL(lLinePanelLoop)) != null)
    {
      // The line loop repeats only when a Return is present and it is not "F8".
      if ((x = bobsBack.getL(lReturn)) != null && x.eS().equalsIgnoreCase("F8") == false)
      {
        if (rowPath == null && (nextLine = fullMsg.getL(lineAlias)) != null && lineEmpty(nextLine, lineAlias))
        {
          fullMsg.del();
        }
        else if (rowPath != null)
        { if ((path = rowPath.getL(lPath)) != null)
          { if (path.getIA(lReference) == null)
            { int ai;
              // Whether the row path is a reference is worked out once and stored on the path. It
              // is true when the part from the last '@' contains no '.'. "Order/Line/@id" gives
              // true and "Order/@a.b" gives false.
              if ((ai = rowPath.getIA(lxpath, "").lastIndexOf("@")) > -1 && rowPath.getIA(lxpath, "").substring(ai).indexOf(".") < 0)
              { path.setIA(lReference, true);
              }
              else
              {
                path.setIA(lReference, false);
              }
            }
            refElement = path.getIA(lReference, false) ? new Nug((Object)null) : null;
          }
          else
          {
            refElement = null;
          }
          if ((cmf3 = getPathValue(fullMsg, rowPath, null, refElement)) != null)
          {
            // For a reference path, the element to delete is the one placed in refElement, not the
            // value that was returned.
            if (refElement != null)
              cmf3 = (Nug)refElement.eO();
            delThisR(fullMsg, cmf3);
          }
        }
        if (((fullMsg.getL(lineAlias) != null && rowPath == null && fullMsgHasData(fullMsg)) || rowPath != null && (cmf3 = getPathValue(fullMsg, rowPath)) != null) && (value = bobLinePanelLoop.getL(lBeginAction)) != null)
          actCnt = value.eI() - 1;
      }
    }
    else if (bobLoop != null)
    { if (rowPath == null && (nextLine = fullMsg.getL(lineAlias)) != null && lineEmpty(nextLine, lineAlias))
      { fullMsg.del();
      }
      if (fullMsgHasData(fullMsg) && (value = bobLoop.getL(lBeginAction)) != null)
        actCnt = value.eI() - 1;
    }
    // Recording this reply is what allows an exception return to be sent on the next call.
    lastBobsBack = bobsBack;
    ncsu.release();
    ncoc.release();
    nf.release();
    ncCurPanMap.release();
    // These cursors exist only when their directives were found, so they are released only in that
    // case.
    if (oldDerive != null)
      oldDerive.release();
    if (oldAcknowledge != null)
      oldAcknowledge.release();
    nccf.release();
    ncd.release();
    ncl.release();

    return bobsBack;
  }

}
