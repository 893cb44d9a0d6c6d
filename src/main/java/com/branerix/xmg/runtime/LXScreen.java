/*
 * Dispatches routed messages to this object's own public methods by name through reflection, and
 * drives a screen session in defaultMe. The constructor indexes every public method once into the
 * methods Nug. routeMsg then derives a method name from the message label and passes it to
 * exeMeth, which looks that name up in the index and invokes the method. defaultMe obtains the
 * BobXMe from FactBob on first use, ties it to msgX, and starts it only when a socket already
 * exists or getBpcsRs produces one.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LXScreen extends BpcsDoc {


	/**
	 * Holds one child per public method: it is labelled lMethod, carries the method name as its
	 * value and the parameter count in an lLength attribute, and keeps the Method object as its
	 * first child. exeMeth reads this, so getMethods must run first, which the constructor does.
	 */
	private Nug methods = new Nug();
	private BobXMe bobXMe;

	public LXScreen() {
		getMethods();
	}
	public void getScreen(){
		defaultMe();
	}
	public void reply(){
		
	}
	public void release() {
		msgX.relBpcsFactSock();
	
	}
	@Override
	public Nug routeMsg(
		Nug m,
		Nug mLab,
		Nug rEnv) {

		Nug rnCode = null;

		//Prepare to route, set class variables for this instance
		prepRoute(m, mLab, rEnv);

		String method = mLab.getTA(lMethod, "");

		if (method.equals("")) {
			// With no explicit method attribute, the first character of the label value is
			// lower-cased, e.g. GetScreen becomes getScreen and a one-character X becomes x. The
			// name is then stored on mLab so later steps see the same name.
			method =
				Character.toLowerCase(mLab.eS().charAt(0))
					+ (mLab.eS().length()
						< 2
						? ""
						: mLab.eS().substring(1, mLab.eS().length()));
			mLab.setTA(lMethod, method);
		}

		exeMeth(method, null);
		
		if (errorCode != 0)
			reportError();
		// rnCode is never assigned in this method, so the result here is null.
		return rnCode;
	}
	protected void getMethods() {
		Method mea[];
		mea = this.getClass().getMethods();
		NugCur ncmethods = NugCur.getInst(methods);
		for(int i = 0; i < mea.length; i++){
			Nug meth = new Nug(mea[i].getName(),lMethod);
			Class cl[] = mea[i].getParameterTypes();
			meth.setIA(lLength , cl.length);
			ncmethods.insTail(meth);
			meth.insTail(new Nug(mea[i]));
		}
		ncmethods.release();
	}
	
	/*
	 * execMeth
	 * excute a map method.
	 * @param extendedMethod  name of the java method to execute
	 * @param cElem  argument passed to methods that take one parameter
	 *
	 */
	public void exeMeth(String extendedMethod , Nug cElem) {
		Method me;
		
		NugCur ncmethods = NugCur.getInst(methods);
		Nug x = ncmethods.getStr(extendedMethod , true);
		if ( x != null) {
		me = (Method)x.getHead().eO();
			try {
				// A method with no parameters is called with no arguments. Any other method gets
				// cElem as its single argument and is not called when cElem is null.
				if(x.getIA(lLength ,0) == 0 )me.invoke(this);
				else if(cElem != null){
					me.invoke(this , new Object[]{cElem});
				}
			} catch (InvocationTargetException ite) {
				if (Lug.getDebug())
					Lug.buzz(
						"TagetEx Flip  execMeth "
							+ extendedMethod
							+ " "
							+ ite.getMessage());
				ite.printStackTrace();
			} catch (IllegalAccessException iae) {
				if (Lug.getDebug())
					Lug.buzz(
						"IllegalAcEx Flip  execMeth "
							+ extendedMethod
							+ " "
							+ iae.getMessage());
			} catch (IllegalArgumentException iar) {
				if (Lug.getDebug())
					Lug.buzz(
						"IllegalAcEx Flip  execMeth "
							+ extendedMethod
							+ " "
							+ iar.getMessage());
			}
		}
		ncmethods.release();
	}

	
	public void defaultMe() {
		Nug defProgram = null;
		Nug defPanel = null;
		Nug alias = null;

		Nug cMsg = msg.getL(lBpcsDoc);
		Nug fullMsg = cMsg == null ? new Nug() : cMsg;

		if (bobXMe == null) {
			bobXMe = FactBob.getFactBobInst();
			msgX.setBobXMe(bobXMe);
			msgX.setDisplayMode(true);
		}

		if (bobXMe != null) {
			bobXMe.clearBob(cMsg, cMsg, fullMsg, msgX, msg, msg, retEnv);
			Nug action;
			if (msg != null && (action = msg.getL(lAction)) != null) {
				defProgram = action.getL(lProgramName);
				defPanel = action.getL(lPanelName);
			}
			// Because of short-circuiting, getBpcsRs is asked for a connection only when msgX
			// holds no socket yet.
			if (msgX.getBpcsFactSock() != null
				|| msgX.getBpcsRs(
					true,
					retEnv,
					msgX,
					defProgram,
					defPanel,
					alias)
					!= null) {
				bobXMe.setBpcsSock(msgX.getBpcsFactSock());
				bobXMe.jumpStart();
			}
		}
	}
	protected static Nug lMethod = Lug.really("Method");
	protected static Nug lLength = Lug.really("Length");
	protected static Nug lProgramName = Lug.really("ProgramName");
	protected static Nug lPanelName = Lug.really("PanelName");
}
