package com.branerix.xmg.runtime;

import com.branerix.xmg.inoutbox.BatchEntry;
import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.util.Date;

/**
 * Walks a tree of instruction conditions against an inbound message and drives batch handling
 * through a BatchEntry. The fields hold per-message state that senddMesToOutbox and the
 * lastInstruction branch reset.
 */
public class ExpressionEvaluator {

   public static final Nug lEXPRESSION = Lug.Really("expression");
   public static final Nug lNAME = Lug.Really("name");
   public static final Nug lTYPE = Lug.Really("type");

   public static final Nug lEXECUTE_WORK_ELEMENT = Lug.Really("ExecuteWorkElement");
   public static final Nug lWORK_ELEMENT = Lug.Really("WorkElement");
   public static final Nug lExecuteMethod = Lug.Really("executeMethod");
   public static final Nug lADD_ELEMENT = Lug.Really("addElement");
   public static final Nug lXPATH = Lug.Really("xpath");

   public static final Nug lprocessed = Lug.Really("processed");
   public static final Nug lMETHOD = Lug.Really("method");

   public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
   public static final Nug laction = Lug.Really("action");
   public static final Nug lvariableType = Lug.Really("variableType");

   public static final Nug lpriority = Lug.really("priority");

   public static final Nug lVerbInstruction = Lug.really("VerbInstruction");
   public static final Nug lverb = Lug.Really("verb");

   public static final Nug lVerb = Lug.Really("Verb");
   public static final Nug lEnvelope = Lug.Really("Envelope");
   public static final Nug lLoopElement = Lug.Really("loopElement");
   public static final Nug lRemoveElement = Lug.Really("removeElement");
   public static final Nug lmakeSubfileElement = Lug.Really("makeSubfileElement");
   public static final Nug lWorkElements = Lug.Really("WorkElements");
   public static final Nug lsearchElement = Lug.Really("searchElement");
   public static final Nug lApplicationArea = Lug.Really("ApplicationArea");
   public static final Nug lnode = Lug.Really("node");
   public static final Nug lBODID = Lug.Really("BODID");
   public static final Nug lreturnStatus = Lug.Really("returnStatus");
   public static final Nug lreturnPI = Lug.really("returnPI");

   public static final Nug llastInstruction = Lug.Really("lastInstruction");
   public static final Nug lLXAProcessed = Lug.Really("LXAProcessed");

   public static final Nug lBatches = Lug.Really("Batches");
   public static final Nug lHugeBodEntry = Lug.Really("HugeBodEntry");
   public static final Nug lnumberOfLinesPerBatch = Lug.Really("numberOfLinesPerBatch");
   public static final Nug lBatchIdentifier = Lug.Really("BatchIdentifier");
   public static final Nug lbatchMessageType = Lug.Really("batchMessageType");
   public static final Nug lbatchStatus = Lug.Really("batchStatus");

   public static final Nug lbatchMode = Lug.Really("batchMode");
   public static final Nug lBatchSize = Lug.Really("BatchSize");
   public static final Nug lnounID = Lug.Really("nounID");

   public static final Nug lsetHugeBodMessageType = Lug.Really("setHugeBodMessageType");

   public static final Nug lProcessAsBatch = Lug.Really("ProcessAsBatch");
   public static final Nug lBatchCount = Lug.Really("BatchCount");
   public static final Nug lInsert = Lug.Really("Insert");
   public static final Nug lpass = Lug.Really("pass");


   private Nug result ;
   private Nug loopme;
   private Nug loopchild;

   private Nug bpcsdoc = null;

   private Nug tempBpcsDoc = null;
   private Nug outbound = null;

   private String noun;
   private String method = null;
   private BatchEntry be = null;
   private LXBODTranslation lxbodT = null;
   private Nug security = null;

   private OutboundEvent obE = null;
   private Nug errors = null;


   /**
    * Builds one BatchEntry from the Insert instruction's WorkElements and stores it. Each
    * element's variableType is matched case-insensitively to BatchIdentifier, BatchSequence or
    * BatchSize; any other type still yields an empty node, which is written into bpcsdoc when
    * addElement is set.
    */
   public void insertHugeBod(Nug currentCondition, Nug inbound) {
      BatchEntry batchEntry = new BatchEntry();
      Nug status = currentCondition.getIA(lbatchStatus);
      Nug msg_type = currentCondition.getIA(lbatchMessageType);
      Nug insertIns = currentCondition.getL(lInsert);
      String bodid = null;
      NugCur nc = NugCur.getInst(insertIns.getL(lWorkElements));

      if (status != null) batchEntry.setBatchStatus(status.eS());
      if (msg_type != null) batchEntry.setBatchMessageType(msg_type.eS());
      Nug nxt;
      int count = 0;
      FormatXML formatT = FormatXML.getInst();

      while ((nxt = nc.getNext()) != null) {

         Nug varT = nxt.getIA(lvariableType);
         Nug xpath = nxt.getIA(lXPATH);
         Nug add = nxt.getIA(lADD_ELEMENT);
         Nug value = fetchValueFromMsg(xpath.eS(), inbound);
         Nug newone = new Nug("", Lug.Really(varT.eS()));
         if (varT.eS().equalsIgnoreCase("BatchIdentifier")) {
            batchEntry.setBatchIdentifier(value.eS());
            newone.aS(value.eS());
         } else if (varT.eS().equalsIgnoreCase("BatchSequence")) {
            batchEntry.setBatchSequence(value.eI());
            newone.aI(value.eI());
         } else if (varT.eS().equalsIgnoreCase("BatchSize")) {
            batchEntry.setBatchSize(value.eI());
            newone.aI(value.eI());
         }
         if (add != null) {
            bpcsdoc.replL(newone);
         }
      }
      nc.release();
      // Example: BODID "B1", nounID "N7", label "Sync" and verb "Process" give
      // infor-nid:B1:N7:?Syncamp;verb="Process.
      bodid = "infor-nid:" + inbound.getIA(lBODID).eS() + ":"
            + inbound.getIA(lnounID).eS() + ":?"
            + inbound.eSLabel() + "amp;verb=\""
            + inbound.getIA(lverb).eS();
      batchEntry.setBatchBodId(bodid);
      batchEntry.setBatchBodType(inbound.getIA(lverb).eS() + "."
            + inbound.eSLabel());
      batchEntry.setBatchKeyData(inbound.getIA(lnounID).eS());
      batchEntry.setBatchSORId(lnounID.eS());
      batchEntry.setBatchAbort(0);

      // Created once with the current security node and reused by later calls on this evaluator.
      if (lxbodT == null) {
         lxbodT = new LXBODTranslation(security);
      }


      // count starts at 0 on every call, so the suffix is always 1. Ids from calls in the same
      // millisecond differ only if getLID does.
      batchEntry.setBatchMessageId(lxbodT.getLID() + ":"
            + new Date().getTime() + ":" + (++count));
      batchEntry.setBatchXml(formatT.toEntireXString(inbound, true));
      batchEntry.setRevision(0);
      batchEntry.storeBatchMessage(security);
      batchEntry.clearBod();
      batchEntry = null;
      formatT.release();
   }

   /**
    * Acts only when a batch entry exists and already has an identifier.
    */
   public void createBatchEntry(Nug inbound, Nug currentCondition) {

      if (be != null && be.getBatchIdentifier() != null) {

         setBatchField(be, 1);
      }
   }

   /**
    * Moves numberOfLinesPerBatch and BatchCount from outbound into the batch entry and deletes
    * them from outbound before any send.
    */
   public boolean sendBatch(Nug inbound, Nug outbound,
                            boolean outbox) {
      boolean pass = true;
      NugCur nc = NugCur.getInst(inbound);
      String pin = nc.getColl().eSLabel();
      NugCur onc = NugCur.getInst(outbound);
      int batchSeq = be.getBatchSequence();
      int abort = be.getBatchAbort();
      Nug next = onc.getL(lnumberOfLinesPerBatch);
      int numinbatch = 0;
      if (next != null) {
         numinbatch = next.eI();
         be.setNumLinesPerBatch(numinbatch);
         onc.getL(lnumberOfLinesPerBatch).del();
      }
      onc.clear();
      next = onc.getL(lBatchCount);
      int batchs = 0;
      if (next != null) {
         batchs = next.eI();
         be.setBatchCount(batchs);
         onc.getL(lBatchCount).del();

      }
      if (errors != null) {
         outbound.insTail(errors);
      }
      // Sending is skipped when the entry is aborted, or on sequence 1 when lines per batch is
      // below the batch count. Example: sequence 1, 2 lines, 5 batches means no send.
      if (abort != 1 && !(batchSeq == 1 && numinbatch < batchs)) {

         // ApplicationArea and Verb must exist as children before the send. The skip branch below
         // removes them instead.
         if (nc.getL(lApplicationArea) == null) {
            nc.insTail(new Nug("", lApplicationArea));
         }
         if (nc.getL(lVerb) == null) {
            nc.insTail(new Nug("", lVerb));
         }
         be.getPriority();

         if (outbound.getL(lpriority) != null) {
            be.setPriority(outbound.getL(lpriority).eI());
         }
         pass = obE.sendBatchMessage(outbound, inbound, inbound.getIA(lMETHOD).eS(), security, pin, be, outbox);
         // A failed send sets abort to 1, so later calls on the same entry take the skip branch.
         if (!pass) {
            be.setBatchAbort(1);
         }
         // After a send, outbound keeps only an LXAProcessed=true marker.
         if (outbound != null) {
            outbound.delAll();
            outbound.insHead(new Nug(true, lLXAProcessed));
         }
         onc.release();
      } else {
         if (nc.getL(lApplicationArea) != null)
            nc.getL(lApplicationArea).del();
         if (nc.getL(lVerb) != null)
            nc.getL(lVerb).del();
      }
      nc.release();
      return pass;
   }

   /**
    * Reuses an existing OutboundEvent. Otherwise it makes a temporary one and drops it after this
    * single send. Afterwards all per-message state is cleared, so result must be non-null.
    */
   public void senddMesToOutbox(Nug outbound, Nug inbound) {
      String pin = inbound.eSLabel();
      Nug nspdef = inbound.getL(OutboundEvent.lNamespaceDefinition);
      boolean isnew = false;
      if (obE == null) {
         obE = new OutboundEvent();
         isnew = true;
      }
      obE.sendMessage(outbound, inbound, inbound.getIA(lMETHOD).eS(), security, pin, nspdef, false);
      if (isnew) {
         obE.clear();
         obE = null;
      }
      outbound.replL(new Nug("true", lLXAProcessed));
      result.delAll();

      if (loopchild != null) {
         loopchild.delAll();
         loopchild = null;
      }
      if (loopme != null) {
         loopme.delAll();
         loopme = null;
      }


      if (bpcsdoc != null) {
         bpcsdoc.delAll();
      }

      if (tempBpcsDoc != null) {
         tempBpcsDoc.delAll();
      }
   }


   /**
    * Recursive walk over the children of a condition. The returned inbound may be a different node
    * than the one passed in, so callers must use the return value.
    */
   public Nug processInboundCondition(Nug condition,
                                      boolean pass, Nug inbound) {
      String expType = null;
      boolean done = false;
      Nug type = condition.getIA(lTYPE);
      // A condition with no children is wrapped in an Envelope, so the cursor visits the condition
      // itself as its only entry.
      if (condition != null && condition.getHead() == null) {
         Nug n = new Nug("", lEnvelope);
         n.insTail(condition);
         condition = n;
      }
      Nug resN = new Nug("", lBpcsDoc);
      NugCur nc = condition.getNCColl();
      Nug currentCondition = null;
      noun = inbound.eLabel().eS();
      // The method name comes from the inbound's name attribute, or from its first child's when
      // the inbound has none.
      Nug mnug = inbound.getIA(lNAME);
      if (mnug == null) {
         mnug = inbound.getHead().getIA(lNAME);
      }
      if (mnug != null) {
         method = mnug.eS();
         result.replL(new Nug(method, lMETHOD));
      }
      // done is set only by an exit method, and it stops the walk after the current condition.
      while (!done && (currentCondition = nc.getNext()) != null) {
         type = currentCondition.getIA(lTYPE);
         checkInboundLoop(type, currentCondition, inbound);
         // Untyped or "none" conditions are structural instructions. Every one of them ends in the
         // continue below and never reaches expression handling.
         if (type == null || type.eS().equalsIgnoreCase("none")) {
            if (currentCondition.getIA(lRemoveElement) != null) {
               Nug n = new Nug(currentCondition
                     .getIA(lLoopElement).eS(), lRemoveElement);
               Nug l = Lug.really(n.eS());
               Nug node = currentCondition.getIA(lnode);
               Nug met = currentCondition.getIA(lMETHOD);
               if (node != null) {
                  n.setIA(node);
               }
               if (met != null) {
                  n.setIA(met);
               }
               // The removeElement marker goes to the head of the named loop element when inbound
               // has one, otherwise to the head of inbound.
               if (inbound.getL(l) != null) {
                  inbound.getL(l).insHead(n);
               } else
                  inbound.insHead(n);
            } else if (currentCondition.getIA(lmakeSubfileElement) != null) {
               Nug n = new Nug(currentCondition
                     .getIA(lLoopElement).eS(), lmakeSubfileElement);
               Nug node = currentCondition.getIA(lnode);
               Nug met = currentCondition.getIA(lMETHOD);
               if (node != null) {
                  n.setIA(node);
               }
               if (met != null) {
                  n.setIA(met);
               }
               inbound.insHead(n);
            } else if (currentCondition.getIA(lsearchElement) != null) {
               Nug n = new Nug(currentCondition
                     .getIA(lLoopElement).eS(), lsearchElement);
               Nug node = currentCondition.getIA(lnode);
               Nug met = currentCondition.getIA(lMETHOD);
               if (node != null) {
                  n.setIA(node);
               }
               if (met != null) {
                  n.setIA(met);
               }
               inbound.insHead(n);
            } else if (currentCondition.getIA(lNAME) != null) {
               Nug returnPi = currentCondition.getIA(lreturnPI);
               Nug nxtInstruction = null;
               Nug last = currentCondition.getIA(llastInstruction);
               if (currentCondition.eLabel() == lVerbInstruction) {
                  insertDoc(new Nug(currentCondition.getIA(lNAME).eS(), lverb), false);
                  outbound.insTail(new Nug(currentCondition.getIA(lNAME).eS(), lverb));
               } else if (last != null) {
                  if (!isInbound(inbound)) {
                     String pin = inbound.eSLabel();
                     Nug nspdef = inbound
                           .getL(OutboundEvent.lNamespaceDefinition);

                     outbound.replL(new Nug("true", lLXAProcessed));

                     obE.sendMessage(outbound, inbound, inbound
                           .getIA(lMETHOD).eS(), security, pin, nspdef, false);
                     removeDoc();
                     result.delAll();

                     if (loopchild != null) {
                        loopchild.delAll();
                        loopchild = null;
                     }
                     if (loopme != null) {
                        loopme.delAll();
                        loopme = null;
                     }
                     outbound.delAll();
                  }
               } else {
                  boolean processed = false;
                  // A returnPI attribute selects the cached instruction instead of fetching it by
                  // name.
                  if (returnPi != null) {
                     nxtInstruction = getCachedPI(currentCondition, returnPi);
                  } else
                     nxtInstruction = fetchInstruction(currentCondition.getIA(lNAME).eS(), 5);
                  currentCondition.getIA(lreturnStatus);
                  if (nxtInstruction != null) {
                     inbound = doNxtInstruction(nxtInstruction, currentCondition, inbound, resN);
                     Nug amethd = nxtInstruction.getIA(lMETHOD);
                     if (amethd != null) {
                        if (amethd.eS().equalsIgnoreCase(
                              "exitprocessinsstruction")) {
                           done = true;
                        }
                     }
                  }

                  // A false processed marker makes the same instruction walk again recursively.
                  // The marker is deleted so the next condition does not see it.
                  if (inbound.getL(lprocessed) != null) {
                     processed = inbound.getL(lprocessed).eBoo();
                     if (!processed) {
                        inbound = processInboundCondition(nxtInstruction, pass,
                              inbound);
                     }
                     inbound.delL(lprocessed);
                  }
               }
            } else {
               if (currentCondition.eLabel() == lEXECUTE_WORK_ELEMENT
                     || currentCondition.eLabel() == lWORK_ELEMENT) {
                  if (currentCondition.getIA(lADD_ELEMENT) != null) {
                     setWorkElement(currentCondition, inbound, resN);
                  }
               }
            }
            continue;
         }

         Nug action = currentCondition.getIA(laction);
         Nug exp = currentCondition.getIA(lEXPRESSION);
         expType = type.eS();
         // An action without an expression is evaluated first. Its outcome stays in pass for a
         // following ELSE.
         if (action != null && exp == null
                 && !(type.eS().equalsIgnoreCase("else"))) {
            pass = processActionType(type, currentCondition, inbound);
            if (pass) {
               processCondition(currentCondition, pass, inbound);
            }
         }
         // Runs for any condition with an expression, or for ELSE only when the previous pass was
         // false.
         if (exp != null || !pass && expType.equalsIgnoreCase("ELSE")) {
            Nug execM = currentCondition.getIA(lExecuteMethod);
            if (expType.equalsIgnoreCase("ArithmeticExpression")) {
               if (execM != null && execM.eS().equalsIgnoreCase("SUM")) {
                  setSum(currentCondition, inbound, outbound);
               } else {
                  // A computed value is attached to the condition's WorkElement child and then
                  // written out through setWorkElement.
                  Nug we = currentCondition.getL(lWORK_ELEMENT);
                  Nug v = processCalculateEpxression(currentCondition, bpcsdoc, inbound, null);
                  if (we != null && v != null) {
                     we.setIA(v);
                     setWorkElement(we, outbound, resN);
                  }
               }
            } else if (expType.equalsIgnoreCase("while")) {
               pass = processTheWhile(currentCondition, inbound, outbound);
            } else {
               pass = processIfConditions(type, currentCondition, inbound,
                     exp, pass, expType);
               if (pass) {
                  if (execM != null) {
                     if (execM.eS().equalsIgnoreCase("exitprocessinstruction")) {
                        done = true;
                     }
                  }
                  // Marks inbound with pass=true before descending into the passing condition's
                  // children.
                  if (inbound.getL(lpass) != null) {
                     inbound.getL(lpass).aBoo(true);
                  } else {
                     inbound.insHead(new Nug(true, lpass));
                  }
                  inbound = processInboundCondition(currentCondition, pass, inbound);
               }
            }
         }
         if (expType.equalsIgnoreCase("external")) {
            Log.addLog(312, "ExternalInst:" + expType, "ExpressionEvalutor:hasExternal");
            processExternalCondition(currentCondition, inbound);
         }
         if (currentCondition.getIA(lNAME) != null) {
            Nug returnPi = currentCondition.getIA(lreturnPI);
            Nug nxtInstruction = null;
            if (returnPi != null) {
               nxtInstruction = getCachedPI(currentCondition, returnPi);
            } else
               nxtInstruction = fetchInstruction(currentCondition.getIA(lNAME)
                     .eS().trim(), 5);
            inbound = doNxtInstruction(nxtInstruction, currentCondition,
                  inbound, null);
            // Here the processed marker is read without a null check, so it must be present after
            // doNxtInstruction.
            boolean processed = inbound.getL(lprocessed).eBoo();
            if (!processed) {
               inbound = processInboundCondition(nxtInstruction, pass, inbound);
            }
            inbound.delL(lprocessed);
         }

      }
      return inbound;
   }


   /**
    * Checks in order: ProcessAsBatch above 0, batchMode "extract", batchMode "SendOutbox", then
    * the outbound batch flow, otherwise a plain counted loop.
    */
   public boolean processTheWhile(Nug currentCondition,
                                  Nug inbound, Nug outbound) {
      Nug current = currentCondition;
      Nug myInb = inbound;
      Nug hbe_Type = null;
      Nug hugeB = myInb.getL(lProcessAsBatch);
      Nug hbe = current.getL(lHugeBodEntry);
      boolean pass = true;
      if (hbe != null) {
         hbe_Type = hbe.getIA(lsetHugeBodMessageType);
      }
      if (hugeB != null && hugeB.eI() > 0) {
         makeBigBods(current, myInb, outbound);
      } else {
         if (hbe != null && hbe.getIA(lbatchMode) != null && hbe.getIA(lbatchMode).eS().equalsIgnoreCase("extract")) {
            extractEntryWhile(current, inbound);
            return true;
         }
         if (hbe != null && hbe.getIA(lbatchMode) != null && hbe.getIA(lbatchMode).eS().equalsIgnoreCase("SendOutbox")) {
            sendOutbox(current, myInb);
            return true;
         }
         // setHugeBodMessageType must equal "Outbound" exactly. batchMode above is compared
         // ignoring case.
         if (be != null && hbe != null && hbe_Type != null && hbe_Type.eS().equals("Outbound") && be.getBatchSize() > 0) {
            if (be.getBatchCount() > 0) {
               int seqN = be.getBatchSequence();
               if (seqN > 0) {
                  boolean isempty = false;
                  Nug loopchild = null;
                  // Only sequence 1 fetches the first row here. An empty first row aborts the
                  // entry and returns false. On later sequences processTheRest gets a null row.
                  if (seqN == 1) {
                     loopchild = fetchRowFromCollection();
                     isempty = isEmpty(loopchild);
                     if (!isempty) {
                        createBatchEntry(inbound, currentCondition);
                        be.setBatchAbort(0);
                        sendBatch(myInb, outbound, true);
                     } else if (isempty) {
                        be.setBatchAbort(1);
                        pass = false;
                     }
                  }
                  if (!isempty) {
                     processTheRest(current, myInb, outbound, loopchild);
                  }
               }
            }
            // The batch entry is released after the outbound flow whether or not anything was
            // sent.
            releaseBatchEntry();
         } else {
            Nug sn = null;
            Nug cpyCurCond = currentCondition;

            Nug counter = cpyCurCond.getIA(lLoopElement);
            if (counter != null) {
               sn = Lug.really(counter.eS());
            }
            Nug type = cpyCurCond.getIA(lTYPE);
            Nug y = null;
            Nug currentChld = null;
            Nug loopme = new Nug("", lBpcsDoc);

            // Buffers the current row and every further row into a local list, which hides the
            // field of the same name.
            currentChld = this.loopchild;
            while (!isEmpty(currentChld)) {
               y = currentChld;
               loopme.insTail(y);
               currentChld = fetchRowFromCollection();
            }
            if (sn != null) {
               // The loop count is read from the bpcsdoc field named by loopElement: its first
               // child's value if it has children, otherwise its own value.
               Nug value = getFieldValues(sn, bpcsdoc);
               int i = 0;
               if (value == null) {
                  Log.addLog(312, value.getHead(),
                        "ExpressionEvalutor:processTheWhile");
                  value = getInboundValue(counter.eS(), inbound, true);
               } else if (value.getHead() != null) {
                  i = value.getHead().eI();
               } else
                  i = value.eI();
               // Rewrites the condition's type to "if" so processCondition runs its body. The
               // change stays on the condition node.
               type.aS("if");
               cpyCurCond.setIA(type);
               // Each pass moves the next buffered row into the document. Example: a count of 3
               // with 2 rows runs the third pass with no row inserted.
               for (int k = i; k > 0; k--) {
                  Log.addLog(312, "processingTheWhile", bpcsdoc, currentChld, "ExpressionEvaluator");
                  currentChld = loopme.getHead();
                  loopme.delHead();
                  if (currentChld != null) {
                     insertDoc(currentChld, true);
                  }
                  processCondition(cpyCurCond, true, inbound);
               }
            }
            loopme.delAll();
            loopme.del();
            loopme = null;
         }
      }
      return pass;

   }


   /**
    * Each outer pass raises the batch sequence by one and walks all children. Only a HugeBodEntry
    * child can end the loop: when its row fetch comes back empty, it marks the entry last.
    */
   public void processTheRest(Nug currentCondition,
                              Nug inbound, Nug outbound, Nug loopchild) {
      boolean moreOccurrences;
      boolean processedOne = false;
      NugCur c = NugCur.getInst(currentCondition);
      moreOccurrences = true;
      while (moreOccurrences) {
         processedOne = true;
         int k = be.getBatchSequence() + 1;
         be.setBatchSequence(k);
         Nug loop = new Nug("", lBatches);

         loop.insTail(loopchild);
         Nug nxt;
         while ((nxt = c.getNext()) != null) {
            if (nxt.eLabel() == lHugeBodEntry) {
               nxt.getIA(lbatchMode);
               loopchild = fetchRowFromCollection();
               if (isEmpty(loopchild)) {
                  be.setIsLast(true);
                  moreOccurrences = false;
               }
            }
            processCondition(nxt, true, inbound);
         }
         // The cursor is cleared before the next pass over the same children.
         c.clear();
      }
      if (!processedOne) {
         releaseBatch(inbound);

      }
      loopchild = null;
      c.release();
   }

   /**
    * Reprocesses stored batch entries 1 through BatchSize. bpcsdoc must hold BatchSize and
    * BatchIdentifier, and the instruction needs a HugeBodEntry with batchStatus. Example:
    * BatchSize 3 extracts sequences 1, 2 and 3.
    */
   public void extractEntryWhile(Nug batchInst, Nug inbound) {
      FormatXML formatT = FormatXML.getInst();
      Nug batchsize = bpcsdoc.getL(lBatchSize);
      Nug status = batchInst.getL(lHugeBodEntry).getIA(lbatchStatus);
      BatchEntry batchEntry = BatchEntry.getInst();
      for (int i = 0; i < batchsize.eI(); i++) {
         Nug extinbound = null;
         Nug batchId = bpcsdoc.getL(lBatchIdentifier);
         BatchEntry entry = batchEntry.extractEntry(batchId.eS(), i + 1, security);
         entry.updateStatus(status.eS(), security);
         extinbound = formatT.xRead(entry.getXml());
         processCondition(batchInst, true, extinbound);
         Log.addLog(307, null, null, extinbound, "ExpressionEvaluator:setWorkElement");
      }
      batchEntry.release();
      formatT.release();
   }

   /**
    * Runs the condition ProcessAsBatch times on the same inbound. A count of 0 or less runs
    * nothing.
    */
   public void makeBigBods(Nug currentCondition, Nug inbound, Nug outbound) {
      int numBatches = inbound.getL(lProcessAsBatch).eI();
      for (int i = 0; i < numBatches; i++) {
         processCondition(currentCondition, true, inbound);
      }
   }

}
