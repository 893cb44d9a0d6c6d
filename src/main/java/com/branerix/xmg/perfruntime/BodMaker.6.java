package com.branerix.xmg.perfruntime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;
import java.util.StringTokenizer;

public class BodMaker extends BpcsDoc 
{
	   public static final Nug ltype = Lug.Really("type");
	   public static final Nug lname = Lug.Really("name"); 
	   public static final Nug lExecuteInstruction = Lug.Really("ExecuteInstruction");
	   public static final Nug lElement = Lug.Really("Element");
	   public static final Nug lexpressionRule = Lug.Really("expressionRule");
	   public static final Nug lsrid = Lug.Really("srid");
	   public static final Nug ltranslation = Lug.Really("translation");
	   public static final Nug lfield = Lug.Really("field");
	   public static final Nug lxpath = Lug.Really("xpath");
	   public static final Nug lRepeatingChildren = Lug.Really("RepeatingChildren");
	   public static final Nug lNormalAttribute = Lug.Really("NormalAttribute");
	   public static final Nug lCondition = Lug.Really("Condition");
	   public static final Nug lWorkElement = Lug.Really("WorkElement");
	   public static final Nug lvalue = Lug.Really("value");
	   public static final Nug lSubstring = Lug.Really("Substring");
	   public static final Nug lSqlDefinition = Lug.Really("SqlDefinition");
	   public static final Nug lConcatenation = Lug.Really("Concatenation");
	   public static final Nug lDateTime = Lug.Really("DateTime");
	   public static final Nug lEnumerations = Lug.Really("Enumerations");
	   public static final Nug llooptype = Lug.Really("looptype");
	   public static final Nug lConditionedMappings = Lug.Really("ConditionedMappings");
	   public static final Nug lwidget = Lug.Really("widget");
	   public static final Nug lformat = Lug.Really("format");
	   public static final Nug lExpressions = Lug.Really("Expressions");
	   public static final Nug lAddress = Lug.Really("Address");
	   public static final Nug lnorow = Lug.Really("norow");
	   public static final Nug lpassSingle = Lug.Really("passSingle");
	   public static final Nug lInboundPath = Lug.Really("InboundPath");
	   public static final Nug lpass = Lug.Really("pass");
	   public Nug lAddElementIfValidEmail = Lug.Really("AddElementIfValidEmail");
	   public NugCur emailValC = null;
	   
	   
	   private Nug loopTypeInstruction = null;  //this is set to an Execute Instruction in processTheWhile
	   private NugCur rootC = null;
	   private Nug senderReference = null;
	  
	   private Expression expC = new Expression();
	   
	  
	   
	   private String noun = null;
	   boolean processingHeader = false;
	   
	   Nug variationType = null;
	   boolean updatedXID = false;
	   
	   public boolean IsWherevalid(String up, Nug results, Nug resultSets, String sql, Nug sqlF, Nug lFrom) {
		   
		   //lets make sure the where clause is valid	   
		   int where = up.indexOf( " WHERE" );
		   boolean valid = true;
		   Nug temp = new Nug("", lFrom);
		
		    if ( where != -1 ) {	
			    
		    	valid = isValidWhere(up.substring(where));
			}
			
			// An incomplete WHERE yields a no-rows result, so the loop driven by it stops instead
			// of running the SQL.
			if (valid == false) {  //if invalid, set the rowcount to 0
	
				Log.addLog(0, "Sql where clause incomplete:",  up);
			
				
				 temp = makeNoRows(temp, sql, sqlF);  // we need to set to 0 no more loop
				 // Results are used only outside header processing and when present; otherwise
				 // resultSets.
				 if (processingHeader == false && results != null) {
	                results = addToResultSet(temp, results);
				 } else {
					 resultSets = addToResultSet(temp, resultSets); //should be the same instance as results but here for safety
				 }
				 
				 
			}
			
			temp = null;
	    return valid;
	   }
	   
	 
	   public void processTheWhile(Nug inst, Nug results, Nug resultSets, Nug inbound) {
		  
		   Nug type = inst.getIA(ltype);
		   Nug looptype = inst.getIA(llooptype);
		   // Recorded only for a looping instruction whose type is exactly "SQL"; otherwise the
		   // previous instruction is kept.
		   if (looptype != null && looptype.eBoo() && type != null && type.eS().equals("SQL")) {
			   loopTypeInstruction = inst;
		   }
	   }
	  
	   
	   
	   public synchronized void processLineElement(Nug parent, Nug element, Nug results, Nug resultSets, Nug inbound,
			   Nug passN, Nug lines) {
		  
		   Nug h = element.getHead();
		   Nug name = element.getIA(lname);
		   // The trimmed name attribute becomes the label of the node built; an element without a
		   // name cannot be processed here.
		   Nug nameL = Lug.Really(name.eS().trim());
		   Nug child = new Nug("", nameL);
		   Nug xpath = element.getIA(lxpath); 
		   Nug translation = element.getIA(ltranslation);
		   Nug expRule =  element.getIA(lexpressionRule);
		   Nug value = element.getIA(lvalue);
		   Nug srid = element.getIA(lsrid);
		   Nug format = element.getIA(lformat);
		   Nug field = element.getIA(lfield);
		   Nug widget = element.getIA(lwidget);
		   Nug datetime = null;
		   Nug condi = element.getL(lCondition);
		   int condiCnt = countMyCondtions(element);
		   int currentCnt = 0;
		   Nug we = null;
		   
		   if (h != null) {
			   we = element.getL(lWorkElement);
		   }
		   
		   if (h != null) {
		        datetime = element.getL(lDateTime);
		   }
		   
		   NugCur nc = NugCur.getInst(element);
		   boolean always = ( (expRule != null && expRule.eS().equals("AlwaysAddElement")));
		   boolean emailU = ((expRule != null && expRule.eS().equals(lAddElementIfValidEmail)));
		   boolean translateme = (translation != null && translation.eS().equals("DataElement"));
		   boolean sorlxxref = (translation != null && translation.eS().equals("SorLxXRef"));
		   
		   boolean only = attOnly(element);
		   boolean removeEmail = false;
		   
		   Nug concat = null;
		   
		   if (h != null) {
		        concat = element.getL(lConcatenation);
		   }
		   
			  
		   Nug nxtI = null;
		   boolean exit = false;
		   boolean processedC = false;
		   
		   // With no pass node from the caller, pass is false when the element has any child other
		   // than NormalAttribute (attOnly) and true otherwise.
		   if (passN == null) {
        	   if (only == true) {
        		   passN =  new Nug(false, lpass);
        	   } else { 
        	       passN =  new Nug(true, lpass);
        	   }
		   }
		   
		     
		   if (srid != null && srid.eBoo() == true) {
        	    child = addAddSRIDAttributes(child, resultSets, inbound);
        	    senderReference = child;
           }
        	   
           if (h == null) {
        	   child = noChildElements( child,  field,  results,  resultSets,  inbound,  value,
        			                           translateme, xpath, element);
              
        	   // noChildElements returns a new child, so the SRID attributes set before it must be
        	   // applied again.
        	   if (srid != null && srid.eBoo() == true) {  //for xmls the sender ref element has Children (needs to be done after the above) for the give is element
            	    child = addAddSRIDAttributes(child, resultSets, inbound);
            	    senderReference = child;
               }
        	   
        	
        	   if (sorlxxref == true) {
        		   child = translateSor(child);
        	   }   
     					   
        	   // A child labelled like its parent gives its text to the parent instead of nesting.
        	   if (parent.eLabel() == child.eLabel()) {
       			   parent.aS(child.eS());
        	   } else if ((removeEmail == false) && (emailValC != null) && (CheckEmailPath(xpath) == true)) {
        		   if (ValidateEmail(child.eS()) == true) {
        			   parent.insTail(child); 
        			} else {
        			   removeEmailParent(parent, xpath, lines);
        			   removeEmail = true;
        			
        		   }
        		   
        	   } else if ( parent.getL(child.eLabel()) != null && passN.getL(lConditionedMappings) == null) {
        		   parent.replL(child);
        	   } else if (always == true || (always == false && (child.eS().trim().length() > 0 ) )) {
        		   parent.insTail(child);
        	   }
           
        	   
           } 
           
           if (widget != null && widget.eS().equals("Arithmetic") == true) {  //do not use arithmetic processCalculateEpxression have it a little diffent than condition
        	    
        	   child = processMyArithmetic(parent, element, child, results, resultSets, inbound,  translation, lines);
        	   
        	   if (always == true || (always == false && (child.eS().trim().length() > 0 )) ) {
        		   if (parent.getL(child.eLabel()) != null) {
        			   parent.getL(child.eLabel()).aS(child.eS());
        		   } else {
        			   parent.insTail(child);
        		   }
        	   }
        	   
        	   // Arithmetic elements skip the child loop below, because processMyArithmetic
        	   // already walked the conditions, work elements and attributes.
        	   exit = true;
           }
           
          while (exit == false) {
        		nxtI = nc.getNext();
        		if (nxtI != null) {
        			Log.addLog(311, nxtI, "BodMaker:ProcessLineElement");
        	      // Only the first ArithmeticExpression condition is calculated; once processedC
        	      // is set, later Condition children match no branch and are skipped.
        	      if (nxtI.eLabel() == lCondition && processedC == false) {
        	    	  Nug type = nxtI.getIA(ltype);
	                    if (type.eS().equals("ArithmeticExpression")) {
	                    	Nug ans = expC.processCalculateEpxression(parent, nxtI, results, resultSets, inbound);
	                    	if (ans != null) {
	                    	   child.aS(ans.eS());
	                    	}
	        			   
	                    	   if (parent.getL(child) != null) {
	                    		   parent.getL(child).aS(child.eS());   
	                           } else {
		        			       parent.insTail(child);
	                           }
	                    	   processedC = true;
	                    	   Log.addLog(322, parent, "BodMaker", child);
	                      } else {	 
        	    	      // currentCnt counts only non-arithmetic conditions, so paired with
        	    	      // condiCnt it tells doTheCondition which condition is the last.
        	    	      currentCnt ++;
        			      doTheCondition(child, type, passN, parent, element, results, resultSets, inbound, nxtI, currentCnt, condiCnt, lines);
	                    }
                  } else if (nxtI.eLabel() == lNormalAttribute) {
        		      child = addAttribute(nxtI, child, results, resultSets, inbound, noun, field, value, translation, xpath, lines);
			          if (translateme == true && we == null) {   //WE null check for the case Ig is not in path from root and there is a we below it.
			        	  child = translateValue(child, xpath);
			          }
			         
			        if (concat == null) {  //it may get added in the concatenation Ig
			          boolean noatt =  false;
			          if (pathLExists(xpath.eS(), lines) == true) {
			        	  noatt =  doIAddAttribute(parent, child);  //IF PATH HAS PARENTS (xpath path passed in orginaly starting at root
	        	      } 
	        	
			          if (noatt == false) {
	                     // The first three rules need ConditionedMappings on the pass node, and
	                     // accept a blank child only when the element has no field, condition or
	                     // work element.
	                     if  (only == false && passN != null && passN.getL(lpassSingle) != null && passN.getL(lpassSingle).eBoo() == true && 
			        			  passN.getL(lConditionedMappings) != null && (child.eS().trim().length() > 0 || (field == null && condi == null && we == null))) {
				         parent = doIAdd(parent, child);
	                    }  else if  (only == false && passN != null && passN.getL(lpassSingle) == null && passN.getL(lConditionedMappings) != null  && 
	        				 (child.eS().trim().length() > 0 || (field == null && condi == null && we == null))) {
	          	             parent = doIAdd(parent, child);    
		                } else if  (only == false && passN != null && passN.getL(lpassSingle) != null && passN.getL(lpassSingle).eBoo() == true && 
			                   passN.getL(lConditionedMappings) != null && child.eS().trim().length() > 0 && field != null) {
			           		parent = doIAdd(parent, child);        	    	 
		                }  else if (only == false && (always == true || (passN != null && passN.eBoo() == true && child.eS().trim().length() > 0))) {
		                	    // If the parent already is this element and carries the noun
		                	    // label, attributes are merged into it rather than nesting a
		                	    // second copy.
		                	    if (parent.eLabel() == child.eLabel() && parent.eSLabel().equals(noun)) {
		                	    	noatt = doIAddAttribute(parent, child); //if ld=rl we need to add the attribute, not the same child
		                	    } else {
		                	        parent = doIAdd(parent, child);
		                	    }
		                }
	                 }//end try to add at
                  }//end if we added the attribute above
                  Log.addLog(322, parent, "BodMaker", child);
        	     
	            } else if (nxtI.eLabel() == lSqlDefinition) {  
		              // A fresh norow flag for each SqlDefinition, so one query's empty result
		              // does not mark the next.
		              Nug norow = new Nug(false, lnorow);
			          if (passN == null) {
			        	  passN = new Nug(false, lpass);
			          }
			          
			          // The widget travels on the pass node so the SQL step can see it.
			          if (widget != null) {
			        	   passN.insTail(widget);
			          }
			          child = executeLineChildSqlDefinitionSave(parent, nxtI, child, results, resultSets, inbound, value, element, norow, passN, lines);
			       
			          if ( (passN.eBoo() == false) || (passN.eBoo() == true && passN.getL(lConditionedMappings) != null)  ) { //all att already added 
		        	
			        	  if (value != null) {   //pcml sets value and pass equals false
				          	 child.aS(value.eS());
				          	 parent.insTail(child);
			        	  } else if (passN != null && passN.eBoo() == false && always == false  && (passN.getL(lConditionedMappings) == null)) {
			        		  Nug cpy = (Nug) xpath.clone(); //pass=false: use a copy of the xpath
		        		      removeParent(cpy, parent, lines);  
              
	                      } else if (passN!= null && passN.eBoo() == true && (null != passN.getL(lConditionedMappings) ) && (parent.getL(child.eLabel()) == null && child.eS().trim().length() > 0)) {
		        		     parent.insTail(child); //while in loop sql may have value need to add
	        	          } else if (passN != null && passN.eBoo() == false && always == false  && passN.getL(lConditionedMappings) != null && multipleChildren(parent, child) == false 
		        		                     && parent.getL(child.eLabel()) != null && parent.getL(child.eLabel()).getHead() == null) {
		        		  Nug cpy = (Nug) xpath.clone();  //pass=false: use a copy of the xpath
		        		  removeParent(cpy, parent, lines);    //its empty and not always and was empty way earlier
		        	     }	        	 
	                } 		                
	            } else if (nxtI.eLabel() == lConcatenation) {
	                 
	                 child = doConcatenation(nxtI, child, results, resultSets, inbound,translation, xpath, lines);
			         if (sorlxxref == true) {
			              child = translateSor(child);
			         }
			         if (srid != null && srid.eBoo() == true) {
			              senderReference = child;
			         }
			     
			         if (always == true) {
			        	 parent.insTail(child);
			         } else if (always == false && (always == true || field != null)) {
			        	 if (always == true || (always == false && (child.eS().trim().length() > 0) )) {
					       parent.insTail(child);
			        	 }
			         } else {
			        	parent.insTail(child);
			         }
			      
			        Log.addLog(313, parent, "BodMaker", child);  
		      } else if (nxtI.eLabel() == lRepeatingChildren || nxtI.eLabel() == lConditionedMappings) {
		              processTheChildren(child, nxtI, parent, xpath, results, resultSets, inbound, passN, lines);
		      }
						              
			  // This chain is separate from the one above, but its labels (WorkElement, DateTime,
			  // Enumerations, ExecuteInstruction, InboundPath, Element) never overlap with those,
			  // so each child is handled by at most one branch.
			  if (nxtI.eLabel() == lWorkElement && nxtI.getL(lSubstring) != null) {
			                 child = doWorkELementString(parent, child, nxtI, results, resultSets, inbound, translateme, xpath);
		                     parent.insTail(child);
		                     Log.addLog(320, parent, "BodMaker", child);
			  } else if (nxtI.eLabel() == lWorkElement ){ //not substr must be above to remove current
				              child = checkDefault(value, child);
		                      doMyWorkElement(parent, child, nxtI, results, resultSets, inbound, datetime, format, translateme, xpath, lines);
     		          
			  }else if (nxtI.eLabel() == lDateTime && nxtI.getL(lExecuteInstruction) != null) {
				              Nug nameA = nxtI.getL(lExecuteInstruction).getIA(lname);
			                  setReturnsStatus( resultSets, nxtI);
			                  child = executeDateTimeApi(nameA.eS(),  child, nxtI,  results,  resultSets,  inbound, format); //copy of execution api
			                  if (parent.getL(child.eLabel()) == null) {
				                    parent.insTail(child); //under root level
			                 } else {
				                parent.getL(child.eLabel()).aS(child.eS());
		             	    
			                 }
			                 Log.addLog(318, parent, "BodMaker", child);
			  
		    } else if (nxtI.eLabel() == lEnumerations) {
			                child = doEnumeration( field, nxtI, child, results, resultSets, inbound,translateme, xpath);
		                    parent.insTail(child);
		                    Log.addLog(321, parent, "BodMaker", child);
		    } else if (nxtI.eLabel() == lExecuteInstruction) {          
			                executeTheInstruction(nxtI, parent, child, results, resultSets, inbound, element);
			  } else if (nxtI.eLabel() == lDateTime && nxtI.getL(lExpressions) != null) {
		                    child = executeExpressions(nxtI, child, results, resultSets, inbound, format);
		                    parent.insTail(child);
		    } else if (nxtI.eLabel() == lDateTime) {
			                child = noChildElements( child,  field,  results,  resultSets,  inbound,  value,
	                                    translateme, xpath, element);
		                 
		                    if (parent.getL(child.eLabel()) == null && child.eS().trim().length() > 0) {
			                    parent.insTail(child);
	                        }
		                    Log.addLog(315, parent, "BodMaker", child);
		                        
			  } else if (nxtI.eLabel() == lInboundPath) {
			                Nug xp = nxtI.getIA(lxpath);
			                Nug n  = null;
			                if (xp != null) {
		        	            // With a Criteria.Equal path, the segment after the last '.' is
		        	            // the inbound key; e.g. "X.Criteria.Equal.Item" looks up "Item".
		        	            int k = xp.eS().indexOf("Criteria.Equal");
		        	 
		        	            if (k != -1) {   
		        	               int last = xp.eS().lastIndexOf(".");
		        	               n = fetchFromInbound(inbound, xp.eS().substring(last + 1 ));
			                       if (n != null) {
			            	          child.aS(n.eS());
			                       }
		        	             }
	        	   
	                         }
		                
		                     // Also used when there is no xpath, no Criteria.Equal, or the key was
		                     // not found in inbound.
		                     if (n == null) {
		        	            child = fromInboundPath(nxtI, child, lines);
		                     }
		               
		                     if (child.eS().trim().length() > 0) {
			                    parent.insTail(child);
		                     }
					      
		
		                  Log.addLog(315, parent, "BodMaker", child);
		                       
		    } else if (nxtI.eLabel() == lElement) {
			                if (nxtI.getHead() != null) {
				               child = updateElement( child, nxtI,  results,  resultSets,  inbound, lines);
			                } else { 
			                   child = setElement(child, nxtI, results, resultSets, inbound);
			                }
			                parent.insTail(child);
		    }
	      
        		} else {
					exit = true;
				}
	 } 
          
        if (child.eLabel() == lAddress) {
        }
        
        // The DateTime variation keeps its value; other variations are rewritten once, and
        // senderReference stores a clone tagged with this element's xpath.
        if (updatedXID == false && variationType != null && variationType.eS().equalsIgnoreCase("DateTime") == false && ((srid != null && srid.eBoo() == true))) { //keep sndr ref
			         child = changeVariationToxid(child, inbound);
			         senderReference = (Nug) child.clone();
			         senderReference.setIA(new Nug(xpath.eS(), lxpath));
			         
		} else  if (srid != null && srid.eBoo() == true) {
			        	 senderReference = (Nug) child.clone();
			        	 senderReference.setIA(new Nug(xpath.eS(), lxpath));
		}
			        
       
        // Falls back to the fixed value attribute only if nothing with this label reached the
        // parent.
        if (parent.getL(child.eLabel())  == null && value != null && value.eS().trim().length() > 0) {
    	       if ((removeEmail == false) && (emailValC != null) && (CheckEmailPath(xpath) == true)) { 
    		 
    		       if (ValidateEmail(value.eS()) == true) {
    			      child.aS(value.eS());
    			      parent.insTail(child);
    			   } else {
    				   removeEmailParent(parent, xpath, lines);
    		    	   removeEmail = true;
    		       }
    	    } else {
    		   child.aS(value.eS());
    		   parent.insTail(child);
    	    }
         } else if (parent.getL(child.eLabel())  == null  && always == true && (child.eSLabel().equals(noun) == false)) {   
    	      child = noChildElements( child,  field,  results,  resultSets,  inbound,  value,  translateme, xpath, element);
    	     if (always == true || (always == false && child.eS().trim().length() > 0) ) {
	    	    parent.insTail(child);
	    	}
         } else if ((removeEmail == false) && (emailValC != null) && (CheckEmailPath(xpath) == true) && (ValidateEmail(child.eS()) == false)) {
    		    removeEmailParent(parent, xpath, lines);
    		    removeEmail = true;
    	}
        
    
      
        // Nothing with this label reached the parent and no ConditionedMappings apply, so the
        // parent path is removed.
        if (parent.getL(child.eLabel()) == null && passN.getL(lConditionedMappings) == null) {  //(no noun) use a copy of the xpath
        	Nug cpy = (Nug) xpath.clone(); 
		    removeParent(cpy, parent, lines);
        }
        
        Log.addLog(315, child, "BodMaker", xpath);
        // passN may come from the caller and this call may have attached the widget to it; it is
        // emptied before returning.
        if (passN != null) {
        	passN.delAll();
        }
        nc.release();
	}
	   
	   public boolean ValidateEmail(String val) {
		   
		   EmailValidator envauk = new EmailValidator();
		   return envauk.validate(val);
	  }
	 
	   public boolean CheckEmailPath(Nug xpath) {
		   
		   String pathS = xpath.eS();
		   Nug next = null;
		   
		   // emailValC is a shared cursor; it is rewound before the scan and again after, so the
		   // next caller starts at the first path.
		   emailValC.clear();
		   boolean found = false;
		   
		   while (found == false && (next = emailValC.getNext()) != null) {
			   // Plain substring match: any listed fragment anywhere in the xpath counts.
			   if (pathS.indexOf(next.eS()) != -1) {
			      found = true;
			   }
		   }
		   
		   emailValC.clear();
		   
		   return found;
	  }
	   
	 public synchronized void removeEmailParent(Nug parent, Nug xpath, Nug lines) {
		 
		 String newPath = null;
		 //ex /Category/Address/City/Email/Email  --this is what we get for xpath plus the selected element must be added
		 Log.addLog( 311, xpath.eS(), "RemoveEmailElement"); 
		   
		  // E.g. "Category.Address.Email.Email": p is "Category.Address.Email", childP "Email",
		  // newPath "Category.Address". With "Address.Email", newPath equals childP and the walk
		  // below is skipped.
		  int lst = xpath.eS().lastIndexOf( "." );  // remove last Email
		  String p = xpath.eS().substring(0, lst); 
		  lst = p.lastIndexOf('.');
		  String  childP = p.substring(lst + 1);
		  
		  if (lst != -1) {
			  newPath = p.substring(0, lst);  //for Address/Email removes address
		  } else {
			  newPath = childP;
		  }
	  
		  Nug x = null;
		  Nug  rc = null;
		  
          // Header elements are found under the root collection, line elements under lines.
          if (processingHeader == true) {
        	  rc = rootC.getColl();
          }  else {
        	  rc = lines;
           }
          
		  NugCur nc = NugCur.getInst(rc);		  
		  StringTokenizer st = new StringTokenizer(newPath, "."); //ex /Category/Address/City/ bla -- bla is the first parent, needs to exists in Ipmas
		  String tok = null;
		    
		  // Descends one token at a time; a missing token leaves the cursor where it was.
		  while (newPath.equals(childP) == false && st.hasMoreTokens()) {   
		      tok = st.nextToken();
		      x = nc.getL(Lug.Really(tok));
		      if (x != null && tok.equals(x.eSLabel())) {
		    	  nc.setColl(x);
		      }
		  }
		  		
	       // Deletes the last child of the deepest match; if nothing matched, the collection's own
	       // last child when it holds newPath.
	       if (x != null) {
				x.delTail();						
		  } else if (rc.getL(Lug.Really(newPath)) != null) {
				rc.delTail();
		  }
		  
		  nc.release();
           rootC.clear();
		  
	}
	    
       public Nug processMyArithmetic(Nug parent, Nug element, Nug child, Nug results, Nug resultSets, Nug inbound,
              Nug translation, Nug lines) {
       
    	 Nug field = element.getIA(lfield);
    	 Nug value = element.getIA(lvalue);
    	 Nug xpath = element.getIA(lxpath);
    	 
	     //handles conditions, work elements and normal attributes under the element
         NugCur nc = NugCur.getInst(element);
         Nug nxt = null;
         // A fresh pass=false node per call, so conditions here do not see the caller's pass
         // flags.
         Nug passN = new Nug(false, lpass);
        
         // Only conditions, work elements and normal attributes are handled; any other child is
         // ignored.
         while ((nxt = nc.getNext()) != null) {
            if (nxt.eLabel() == lCondition) {
                 child = doMySingleCondition( parent,  element,  nxt,  nxt,  child, results,  resultSets,  inbound, passN,  lines);
                 
            } else if (nxt.eLabel() == lWorkElement) {
                doMyWorkElement(parent, child, nxt, results, resultSets, inbound, null, null, false, xpath, lines);
            } else if (nxt.eLabel() == lNormalAttribute) {
                 child =  addAttribute(nxt, child, results, resultSets, inbound, noun, field, value,  translation, xpath, lines);
            }
         }
       
         return child;
       }
	   
	   protected boolean multipleChildren(Nug parent, Nug child ) { 
		   
		   int cnt = 0;
		   
		   NugCur nc = NugCur.getInst(parent);
           Nug nxt = null;
           while ((nxt = nc.getNext())  != null) {
               if (nxt.eLabel() == child.eLabel()) {
            	   cnt ++;
               }       	   
           }
           
           nc.release();
           
           // True only for two or more direct children with the child's label; one or none gives
           // false.
           if (cnt > 1) {
        	    return true;
           }
		   return false;
	   }
	   
	   public boolean attOnly(Nug element) {
		   NugCur aC = NugCur.getInst(element);
		   Nug n = null;
		   boolean more = false;
		   
		   // Stops at the first child that is not a NormalAttribute and returns true; no children,
		   // or only NormalAttributes, gives false.
		   while (more == false && (n = aC.getNext()) != null) {
			  if ((n.eLabel() != lNormalAttribute)) {
				  more = true;
			  }
		   }
		   
		   aC.release();
		   
		   return more;
	   }
	   
	   public boolean doIAddAttribute(Nug parent,  Nug child) {
		   
		   Nug aL = child.crtInstaTellMe();
		   Nug x = parent.getL(child.eLabel());
		   NugCur lc = NugCur.getInst(aL);
		   Nug a = null;
		   boolean found = false;
		   
		   // Fills only attributes missing on an existing same-label child that has no children;
		   // present ones are never overwritten.
		   while (x != null && x.getHead() == null  && (a = lc.getNext()) != null) {
			   Nug ma = x.getIA(a.eLabel());
			   if (ma == null) {
				   x.setIA(a);
				   found = true;
			   }
		   }
		   // Only when no such child exists but the parent itself has the child's label are the
		   // attributes put on the parent.
		   if (x == null && parent.eLabel() == child.eLabel()) { //same Ls dont do this twice
		      while ((a = lc.getNext()) != null) {
			       Nug ma = parent.getIA(a.eLabel());
			       if (ma == null) {
				      parent.setIA(a);
		              found = true;
			       }  	 
		      }
		   }
		   lc.release();
		   // True if at least one attribute was set; false means the caller must add the child
		   // itself.
		   return found;
	   }
	   
	   public void executeTheInstruction(Nug nxtI, Nug parent, Nug child, Nug results,
			                             Nug resultSets, Nug inbound, Nug element) {
		   
		    
			Nug type = nxtI.getIA(ltype);
			Nug widget = element.getIA(lwidget);
			Nug nameA = nxtI.getIA(lname);
			Nug format = element.getIA(lformat);
			Nug name = element.getIA(lname);
		    // PCML is matched case-insensitively; a DateTime widget uses the date-time API instead
		    // of the general one.
		    if (type != null && type.eS().equalsIgnoreCase("PCML") && widget != null && widget.eS().equalsIgnoreCase("DateTime")) {
		         child = executeDateTimeApi(nameA.eS(),  child, nxtI,  results,  resultSets,  inbound, format); //copy of execution api
			     // An existing same-label element gets the value, so repeated instructions do not
			     // add duplicates.
			     if (parent.getL(child.eLabel()) == null) {
				       parent.insTail(child); //under root level
			     } else {
				       parent.getL(child.eLabel()).aS(child.eS());
		             	    
		         }
			     
			 } else if (type != null && type.eS().equalsIgnoreCase("PCML")) {
		         child = executeApi(nameA.eS(),  child, nxtI,  results,  resultSets,  inbound);
			     if (parent.getL(child.eLabel()) == null) {
				       parent.insTail(child);
			     } else {
				       parent.getL(child.eLabel()).aS(child.eS());
		            }
			  
		    } else if (name != null) { 
			        results = executeInstruction( nameA.eS(),  child, element, results, resultSets,  inbound);
		    }	   
	   }
}
