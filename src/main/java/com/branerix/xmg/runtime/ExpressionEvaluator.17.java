package com.branerix.xmg.runtime;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.math.BigDecimal;

/**
 * This class contains the methods to evaluate an expression. It also handles
 * the substitution of a variable with its corresponding value.
 */

public class ExpressionEvaluator {
  /** Label for name */
  public static final Nug lNAME = Lug.Really("name");

  /** Label for type */
  public static final Nug lTYPE = Lug.Really("type");

  /** Label for BpcsDoc */
  public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");

  /** Label for value */
  public static final Nug lvalue = Lug.Really("value");

  /** Label for translation */
  public static final Nug ltranslation = Lug.Really("translation");

  /** Label for length */
  public static final Nug llength = Lug.really("length");

  /** Label for start */
  public static final Nug lstart = Lug.Really("start");

  /** Label for DataArea */
  public static final Nug lDataArea = Lug.Really("DataArea");

  /** Label for precision */
  public static final Nug lprecision = Lug.Really("precision");

  private Nug tempBpcsDoc = null;

  private String noun;

  private SOAPIHandler handler;

  private Nug security = null;

  /**
   * This returns the Values of a field, as a queue of values.
   * 
   * @param fldname
   *          Name of field who's content is to be fetched.
   * @param resultSet
   *          The result as a nugget chain.
   * @return The field values as a queue of values.
   * 
   */

  public Nug getFieldValues(Nug fldname, Nug resultSet) {
    if (resultSet == null) {
      return null;
    }

    NugCur nc = NugCur.getInst(resultSet);
    Nug ne = null;
    Nug value = new Nug("", lvalue);
    Nug temp = new Nug("", lvalue);
    int i = fldname.eS().indexOf('.');
    String col = fldname.eS();
    Nug dbName = Lug.Really(col);
    if (i > -1) {
      col = col.substring(0, i);
      dbName = Lug.Really(fldname.eS().substring(i + 1));
    }
    Nug n = Lug.Really(col);
    while ((ne = nc.getNext()) != null) {
      if (ne.eLabel() == lBpcsDoc) {
        if (ne.getL(dbName) != null) {
          Nug v = new Nug(ne.getL(dbName).eS(), dbName);
          value.insTail(v);
          continue;
        }
        NugCur nnn = NugCur.getInst(ne);
        Nug p, v;
        while ((p = nnn.getNext()) != null) {
          if (p != null && p.eLabel().eS().equalsIgnoreCase(col) && p.getL(dbName) != null) {
            v = new Nug(p.getL(dbName).eS(), dbName);
            value.insTail(v);
            continue;
          }
          if (p.eLabel() == n && p.getL(dbName) != null) {
            v = new Nug(p.getL(dbName).eS(), dbName);
            value.insTail(v);
            continue;
          }
          if (p.getL(dbName) != null && i == -1) {
            v = new Nug(p.getL(dbName).eS(), dbName);
            value.insTail(v);
          }
        }
        nnn.release();
        continue;
      }

      if (ne != null && dbName != null && ne.eLabel().eS().equalsIgnoreCase(dbName.eS())) {
        Nug v = new Nug(ne.eS(), dbName);
        value.insTail(v);
        continue;
      }

      if (ne != null && ne.getHead() != null && ne.getL(lBpcsDoc) != null) {
        Nug nnn = ne.getL(lBpcsDoc);
        if (nnn.getL(dbName) != null) {
          Nug v = new Nug(nnn.getL(dbName).eS(), dbName);
          value.insTail(v);
          continue;
        }
        getBpcsDoc(ne, dbName, col, value);
        continue;
      }
      Nug v = ne.getL(dbName);
      if (v != null && ne.eLabel() == n && ne.getL(dbName) != null && n != null) {
        value.insTail(v);
        continue;
      }
      if (v != null && n != null && i != -1) {

        if (ne.eLabel() != n) {
          temp.insTail(v);
          continue;
        }
        value.insTail(v);
        continue;
      }
      if (v != null && n != null) {
        value.insTail(v);
      }
    }

    nc.release();
    if (value != null && (value.getHead() != null || temp.getHead() == null)) {
      return value;
    } else {
      return temp;
    }
  }

  private void getBpcsDoc(Nug parentN, Nug dbName, String col, Nug value) {
    NugCur nnn = NugCur.getInst(parentN);
    Nug p, v = null, o = null, uc = null;
    Nug ucDbName = Lug.really(col.toUpperCase());
    while ((p = nnn.getNext()) != null) {
      o = p.getL(dbName);
      uc = p.getL(ucDbName);
      if (p != null && p.eLabel().eS().equalsIgnoreCase(col) && (o != null || uc != null)) {
        if (o != null) {
          v = new Nug(o.eS(), dbName);
        } else {
          v = new Nug(uc.eS(), ucDbName);
        }
        value.insTail(v);
        continue;
      }
      if (p.eLabel().eS().equalsIgnoreCase("BpcsDoc")) {
        NugCur nn = NugCur.getInst(p);
        Nug pp;
        while ((pp = nn.getNext()) != null) {
          o = pp.getL(dbName);
          uc = pp.getL(ucDbName);
          if (pp != null && pp.eLabel().eS().equalsIgnoreCase(col) && (o != null || uc != null)) {
            if (o != null) {
              v = new Nug(o.eS(), dbName);
            } else {
              v = new Nug(uc.eS(), ucDbName);
            }
            value.insTail(v);
            continue;
          }
          if (o != null || uc != null) {
            if (o != null) {
              v = new Nug(o.eS(), dbName);
            } else {
              v = new Nug(uc.eS(), ucDbName);
            }
            value.insTail(v);
          }
        }
        nn.release();
        continue;
      }
      if (p.eLabel().eS().equalsIgnoreCase(dbName.eS())) {
        value.insTail(p);
        continue;
      }
      if (o != null || uc != null) {
        if (o != null) {
          v = new Nug(o.eS(), dbName);
        } else {
          v = new Nug(uc.eS(), ucDbName);
        }
        value.insTail(v);
      }
    }
    nnn.release();
  }

  /**
   * This returns the values of the field named by the expression, looked up
   * in the given result and then in the temporary BpcsDoc.
   * 
   * @param object
   *          The expression naming the field.
   * @param bpcsdoc
   *          The result as a nugget chain.
   * @return The field values as a queue of values.
   * 
   */

  public Nug getValueFromResult(String object, Nug bpcsdoc) {
    if (object != null && object.trim().length() > 0) {
      int k = object.indexOf("_");
      int j = object.indexOf(":");
      String s = object;
      if (k >= 0) {
        s = object.substring(k + 1);
      } else {
        if (j > -1) {
          s = object.substring(j + 1);
        }
      }

      Nug n = Lug.Really(s);
      Nug values = null;
      if (bpcsdoc != null) {
        values = getFieldValues(n, bpcsdoc);
        if (values != null && values.getHead() != null) {
          return values;
        } else if (tempBpcsDoc != null) {
          values = getFieldValues(n, tempBpcsDoc);
          if (values != null && values.getHead() != null) {
            return values;
          }
        }
      }
    }
    return null;
  }

  /**
   * This is a mutator method. The result is stored in val.
   * 
   * @param val
   *          First operand in the expression; receives the result.
   * @param op
   *          Second operand in the expression.
   * @param operation
   *          The type of operation to be performed
   * 
   */
  public void calculateValue(Nug val, String op, String operation) {
    String op1 = val.eS();
    String ns = null;
    if (operation.equalsIgnoreCase("+")) {
      if (areDigits(op1, op)) {
        ns = String.valueOf(Integer.valueOf(op1).intValue() + Integer.valueOf(op).intValue());
        val.aS(ns);
      } else if (!isString(op) && !isString(op1) && ((op.indexOf('.') != -1) || op1.indexOf('.') != -1)) {
        BigDecimal bd = new BigDecimal(op);
        bd = bd.add(new BigDecimal(op1));
        val.aS(bd.toPlainString());
      } else if (op1.indexOf('.') != -1 && op.indexOf('.') == -1) {
        if (op.trim().length() == 0) {
          val.aS(new BigDecimal(op1).toPlainString());
        }
      } else if (op.indexOf('.') != -1 && op1.indexOf('.') == -1) {
        val.aS(new BigDecimal(op).toPlainString());
      } else {
        val.aS(op1 + op);
      }
    } else if (operation.equalsIgnoreCase("-")) {
      if (areDigits(op1, op)) {
        ns = String.valueOf(Integer.valueOf(op1).intValue() - Integer.valueOf(op).intValue());
        val.aS(ns);
      } else if (!isString(op) && !isString(op1) && ((op1.indexOf('.') > 0) || op.indexOf('.') > 0)) {
        BigDecimal bd = new BigDecimal(op1);
        bd = bd.subtract(new BigDecimal(op));
        val.aS(bd.toPlainString());
      }
    } else if (operation.equalsIgnoreCase("*")) {
      if (areDigits(op1, op)) {
        ns = String.valueOf(Integer.valueOf(op1).intValue() * Integer.valueOf(op).intValue());
        val.aS(ns);
      } else if (!isString(op) && !isString(op1) && ((op1.indexOf('.') > 0) || op.indexOf('.') > 0)) {
        BigDecimal bd = new BigDecimal(op);
        bd = bd.multiply(new BigDecimal(op1));
        val.aS(bd.toPlainString());
      }
    } else if (operation.equalsIgnoreCase("/")) {
      if (areDigits(op1, op)) {
        if (Integer.valueOf(op).intValue() > 0) {
          ns = String.valueOf(Integer.valueOf(op1).intValue() / Integer.valueOf(op).intValue());
          val.aS(ns);
        }
      } else if (!isString(op) && !isString(op1) && ((op1.indexOf('.') > 0) || op.indexOf('.') > 0)) {
        if (!isZero(op1) && !isZero(op)) {
          BigDecimal bd = new BigDecimal(op1);
          BigDecimal bd2 = new BigDecimal(op);
          int k = op1.indexOf('.');
          int j = op.indexOf('.');
          if (k != -1) {
            k = (op1.substring(k + 1)).length();
          }
          if (j != -1) {
            j = (op.substring(j + 1)).length();
          }
          if (k > j) {
            bd = bd.divide(bd2, k, BigDecimal.ROUND_HALF_UP);
          } else {
            bd = bd.divide(bd2, j, BigDecimal.ROUND_HALF_UP);
          }
          val.aS(bd.toPlainString());
        } else {
          val.aS("0");
        }
      }
    }
    Log.addLog(303, val, "ExpressionEvaluator:calculateValue: op1=" + op1 + ":op2=" + op);
  }

  public boolean isZero(String op) {
    boolean iszero = true;
    for (int i = 0; i < op.length(); i++) {
      if (op.charAt(i) != '0' && op.charAt(i) != '.') {
        iszero = false;
      }
    }
    return iszero;
  }

  /**
   * This is a mutator method.
   * 
   * @param op1
   *          First operand in the expression.
   * @param op2
   *          Second operand in the expression.
   * @param operation
   *          The type of operation to be performed
   * @return The calculated value.
   * 
   */

  public String calculateValue(String op1, String op2, String operation) {
    if (operation.equalsIgnoreCase("+")) {
      if (areDigits(op1, op2)) {
        return String.valueOf(Integer.valueOf(op1).intValue() + Integer.valueOf(op2).intValue());
      } else {
        return op1 + op2;
      }
    }
    if (operation.equalsIgnoreCase("-")) {
      if (areDigits(op1, op2)) {
        return String.valueOf(Integer.valueOf(op1).intValue() - Integer.valueOf(op2).intValue());
      } else if (isDecimal(op1) && isDecimal(op2)) {
        BigDecimal bd = new BigDecimal(op1);
        return bd.subtract(new BigDecimal(op2)).toString();
      }
    } else if (operation.equalsIgnoreCase("*")) {
      if (areDigits(op1, op2)) {
        return String.valueOf(Integer.valueOf(op1).intValue() * Integer.valueOf(op2).intValue());
      }
    } else if (operation.equalsIgnoreCase("/")) {
      if (areDigits(op1, op2) && Integer.valueOf(op2).intValue() > 0) {
        return String.valueOf(Integer.valueOf(op1).intValue() / Integer.valueOf(op2).intValue());
      }
    }
    return null;
  }

  public boolean isString(String op) {
    boolean isString = false;
    int i = 0;
    if (op != null && op.length() > 0) {
      if (op.charAt(0) == '-') {
        i = 1;
      }
    }
    for (int k = i; k < op.length(); k++) {
      if (!Character.isDigit(op.charAt(k)) && op.charAt(k) != '.') {
        isString = true;
      }
    }
    return isString;
  }

  private boolean areDigits(String op1) {
    boolean dig = true;
    boolean isNeg = op1.charAt(0) == '-';
    int i = 0;
    if (isNeg) {
      i = 1;
    }
    for (; i < op1.length(); i++) {
      if (!Character.isDigit(op1.charAt(i))) {
        dig = false;
      }
    }
    return dig;
  }

  private boolean isDecimal(String op) {
    boolean isdec = (op.indexOf(".") != -1);
    int i = 0;
    if (op.charAt(0) == '-') {
      i++;
    }
    for (; i < op.length(); i++) {
      if (!Character.isDigit(op.charAt(i)) && op.charAt(i) != '.') {
        isdec = false;
        break;
      }
    }
    return isdec;
  }

  private boolean areDigits(String op1, String op2) {
    boolean dig = true;
    if (op1.length() == 0) {
      return false;
    }
    for (int i = 0; i < op1.length(); i++) {
      if (!Character.isDigit(op1.charAt(i))) {
        dig = false;
      }
    }
    if (op2.length() == 0) {
      return false;
    }
    if (dig) {
      for (int i = 0; i < op2.length(); i++) {
        if (!Character.isDigit(op2.charAt(i))) {
          dig = false;
        }
      }
    }
    return dig;
  }

  /**
   * This is a mutator method. It evaluates and returns the result of the
   * Boolean expressions of a If Current Element.
   * 
   * @param op1
   *          First operand in the expression.
   * @param op2
   *          Second operand in the expression.
   * @param operator
   *          Operator for the expression.
   * @return The boolean result of the expression.
   * 
   */

  public boolean calculateBooleanExp(String op1, String op2, String operator) {
    if (op1.trim().equalsIgnoreCase("BLANK")) {
      op1 = "";
    }
    if (op2.trim().equalsIgnoreCase("BLANK")) {
      op2 = "";
    }

    if (operator.equalsIgnoreCase("==")) {
      if (areDigits(op1, op2)) {
        if (op1.length() <= 10 && op2.length() <= 10) {
          if (Integer.valueOf(op1).intValue() == Integer.valueOf(op2).intValue()) {
            return true;
          }
        } else {
          BigDecimal bd = new BigDecimal(op1);
          BigDecimal bd2 = new BigDecimal(op2);
          if (bd.compareTo(bd2) == 0) {
            return true;
          }
        }
      } else if (!isString(op1) && !isString(op2) && ((op1.indexOf(".") != -1) || op2.indexOf(".") != -1)) {
        op1 = setZero(op1);
        op2 = setZero(op2);
        BigDecimal bd = new BigDecimal(op1);
        BigDecimal bd1 = new BigDecimal(op2);
        if (bd.compareTo(bd1) == 0) {
          return true;
        }
      } else {
        if (op1.trim().equalsIgnoreCase(op2.trim())) {
          if (op1.equalsIgnoreCase("true")) {
            return true;
          } else if (op1.equalsIgnoreCase("false")) {
            return true;
          } else {
            return true;
          }
        }
      }
    } else if (operator.equalsIgnoreCase(">=")) {
      if (areDigits(op1, op2)) {
        if (op1.length() <= 10 && op2.length() <= 10) {
          if (Integer.valueOf(op1).intValue() >= Integer.valueOf(op2).intValue()) {
            return true;
          }
        } else {
          BigDecimal bd = new BigDecimal(op1);
          BigDecimal bd2 = new BigDecimal(op2);
          if (bd.compareTo(bd2) != -1) {
            return true;
          }
        }

      } else if (!isString(op1) && !isString(op2) && ((op1.indexOf(".") != -1) || op2.indexOf(".") != -1)) {
        op1 = setZero(op1);
        op2 = setZero(op2);

        BigDecimal bd1 = new BigDecimal(op1);
        BigDecimal bd2 = new BigDecimal(op2);
        if (bd1.compareTo(bd2) >= 0) {
          return true;
        }
      }

    } else if (operator.equalsIgnoreCase(">")) {
      if (areDigits(op1, op2)) {
        if (op1.length() <= 10 && op2.length() <= 10) {

          if (Integer.valueOf(op1).intValue() > Integer.valueOf(op2).intValue()) {
            return true;
          }
        } else {
          BigDecimal bd = new BigDecimal(op1);
          BigDecimal bd2 = new BigDecimal(op2);
          if (bd.compareTo(bd2) == 1) {
            return true;
          }
        }
      } else if (!isString(op1) && !isString(op2) && ((op1.indexOf(".") != -1) || op2.indexOf(".") != -1)) {
        op1 = setZero(op1);
        op2 = setZero(op2);
        BigDecimal bd1 = new BigDecimal(op1);
        BigDecimal bd2 = new BigDecimal(op2);
        if (bd1.compareTo(bd2) == 1) {
          return true;
        }
      }
    } else if (operator.equalsIgnoreCase("<=")) {
      if (areDigits(op1, op2)) {
        if (Integer.valueOf(op1).intValue() <= Integer.valueOf(op2).intValue()) {
          return true;
        }
      } else if (!isString(op1) && !isString(op2) && ((op1.indexOf(".") != -1) || op2.indexOf(".") != -1)) {
        op1 = setZero(op1);
        op2 = setZero(op2);
        BigDecimal bd1 = new BigDecimal(op1);
        BigDecimal bd2 = new BigDecimal(op2);
        if (bd1.compareTo(bd2) <= 0) {
          return true;
        }
      }

    } else if (operator.equalsIgnoreCase("<")) {
      if (areDigits(op1, op2)) {
        if (Integer.valueOf(op1).intValue() < Integer.valueOf(op2).intValue()) {
          return true;
        }
      } else if (!isString(op1) && !isString(op2) && ((op1.indexOf(".") != -1) || op2.indexOf(".") != -1)) {
        op1 = setZero(op1);
        op2 = setZero(op2);
        BigDecimal bd1 = new BigDecimal(op1);
        BigDecimal bd2 = new BigDecimal(op2);
        if (bd1.compareTo(bd2) == -1) {
          return true;
        }
      }
    }

    else if (operator.equalsIgnoreCase("!=")) {
      if (areDigits(op1, op2)) {
        if (Integer.valueOf(op1).intValue() != Integer.valueOf(op2).intValue()) {
          return true;
        }
      } else if (!isString(op1) && !isString(op2) && ((op1.indexOf(".") != -1) || op2.indexOf(".") != -1)) {
        BigDecimal bd1 = new BigDecimal(op1);
        BigDecimal bd2 = new BigDecimal(op2);

        if (bd1.compareTo(bd2) != 0) {
          return true;
        }
      } else {
        if (!op1.trim().equalsIgnoreCase(op2.trim())) {
          return true;
        }
      }
    } else if (operator.equalsIgnoreCase("&&")) {
      if (op1.equalsIgnoreCase("TRUE") && op2.equalsIgnoreCase("TRUE")) {
        return true;
      } else if (op1.equalsIgnoreCase("FALSE") && op2.equalsIgnoreCase("FALSE")) {
        return false;
      } else if (op1.equalsIgnoreCase(op2)) {
        return true;
      }
    } else if (operator.equalsIgnoreCase("||")) {
      if (op1.equalsIgnoreCase("TRUE") && op2.equalsIgnoreCase("TRUE")) {
        return true;
      } else if (op1.equalsIgnoreCase("TRUE") && op2.equalsIgnoreCase("FALSE")) {
        return true;
      } else if (op1.equalsIgnoreCase("FALSE") && op2.equalsIgnoreCase("TRUE")) {
        return true;
      }
    }
    return false;
  }

  public String setZero(String val) {
    boolean iszero = true;
    int i, k = val.indexOf('.');
    if (k != -1) {
      i = k;
      while (iszero && i < val.length()) {
        if (val.charAt(i++) != '0') {
          iszero = false;
        }
      }

      if (iszero) {
        for (i = 0; iszero && i < k; i++) {
          if (val.charAt(i) != '0') {
            iszero = false;
          }
        }
      }
    }
    if (iszero) {
      return "0";
    } else {
      return val;
    }
  }

  /**
   * This confirms the failure.
   * 
   * @param currentCondition
   *          The Input nugget. It is not used here.
   * @param error
   *          The error message.
   * 
   */

  public void sendConfirm(Nug currentCondition, String error) {
    String s = "ESB ConditionalError Failed: " + error;
    handler.getMsgXCtrl().reportError(handler.retEnv, 300, s, null);
  }

  /**
   * The BOD Translation
   * 
   */

  public String getBodTranslation(String attvalue, LXBODTranslation bodTranslation, Nug cEl) {
    Nug transl = cEl.getIA(ltranslation);

    if (bodTranslation == null) {
      bodTranslation = new LXBODTranslation(handler.getMsgXCtrl().getSecStuff());
    }
    if (transl != null && transl.eS().equalsIgnoreCase("tenantid")) {
      return bodTranslation.getTenantID();
    } else {
      return bodTranslation.getBODToLXTranslation(attvalue, cEl.getNCColl(), noun);
    }
  }

  /**
   * The SOR Translation
   * 
   */
  public String getSorBodTranslation(String value, String ae, String loc, LXBODTranslation bodTranslation, Nug cEl) {
    if (bodTranslation == null) {
      bodTranslation = new LXBODTranslation(security);
    }
    return bodTranslation.getSorToLxValue(value, ae, loc, noun);
  }

  /**
   * This does the variable substitution.
   * 
   * @param value
   *          The value to be substituted
   * @param varName
   *          The variable name
   * @param sql
   *          The statement upto now.
   * @return The new sql.
   * 
   */
  public String makeSubstitution(Nug value, Nug varName, String sql) {
    StringBuffer buffer = new StringBuffer();
    int i;
    String varn = varName.eS();
    String val = value.eS();
    int k = -1;

    String mysql = sql;
    while ((k = mysql.indexOf(varn)) > -1 && k < mysql.length()) {
      for (i = 0; i < k; i++) {
        buffer.append(mysql.charAt(i));
      }
      k += varn.length();
      buffer.append(val);
      while (k < mysql.length()) {
        buffer.append(mysql.charAt(k++));
      }
      mysql = mysql.substring(k);
    }
    sql = buffer.toString();
    Log.addLog(325, sql, varName, value, "ExpressionEvaluator:makeSubstitution");
    return sql;
  }

  /**
   * This fetches the DataArea instance - its values.
   * 
   * @param dataAreaInst
   *          The Input Instance Nugget.
   * @return The DataArea nugget built from the instance.
   * 
   */

  public Nug fetchDataArea(Nug dataAreaInst) {
    Nug buffy = new Nug("", lDataArea);
    Nug daN = dataAreaInst.getIA(lNAME);

    NugCur nc = NugCur.getInst(dataAreaInst);
    Nug nxt = null;
    String name = null;
    buffy.insHead(daN);
    while ((nxt = nc.getNext()) != null) {
      name = nxt.getIA(lNAME).eS();
      Nug x = new Nug("", Lug.Really(name));
      x.setIA(nxt.getIA(lstart));
      x.setIA(nxt.getIA(llength));
      x
          .setIA(nxt
              .getIA(lTYPE));
      x
          .setIA(nxt
              .getIA(lprecision));
      x
          .setIA(nxt
              .getIA(lvalue));
      buffy.insTail(x);
    }

    handler
        .sendBpcs(buffy);
    nc.release();
    return buffy;
  }

  public String getNoun() {
    return noun;
  }
}
