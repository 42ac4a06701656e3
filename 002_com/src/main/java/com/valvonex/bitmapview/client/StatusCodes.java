/*
 * Maps status names to integer codes, each a private static int field, so the values are readable
 * only inside this class and, since none is final, can be reassigned there. Codes run mostly in
 * ascending blocks from 1 to 501 with gaps between blocks, and two names repeat a value already
 * used by an earlier name.
 */
package com.valvonex.bitmapview.client;

public final class StatusCodes
{
	/**
	 * Codes 1 through 73 form one unbroken run, apart from the two repeated values noted below.
	 */
	private static int CONNECTED = 1;
	private static int BUSY = 2;
	private static int DISCONNECTED = 3;
	private static int RUNNING = 4;
	private static int TERMINATED = 5;
	private static int READY = 6;
	private static int NULLPARAM = 7;
	private static int NULLPOINTER = 8;
	private static int CHOICEOUTOFRANGE = 9;
	private static int NUMBER_FORMAT = 10;
	private static int EMPTY_STRING = 11;
	private static int NO_SUCH_CHOICE = 12;
	private static int INACTIVE = 13;
	private static int BOUND_ERROR = 14;
	private static int STRING_ERROR = 15;
	private static int NO_SOURCE = 16;
	private static int LIST_ERROR = 17;
	private static int NOTEXECUTING = 18;
	private static int NOTFEASIBLE = 19;
	private static int DUPLICATE = 20;
	private static int QUEUE_EMPTY = 21;
	/**
	 * BAD repeats 3, the value of DISCONNECTED, so a code of 3 cannot tell the two apart; TOOMANY
	 * then picks the run up again at 22.
	 */
	private static int BAD = 3;
	private static int TOOMANY = 22;
	private static int NEWVALUES = 23;
	private static int KILLED = 24;
	private static int VALS_SAME = 25;
	private static int NOT_FINISHED = 26;
	private static int ICEACTIVE = 27;
	private static int PAUSED = 28;
	private static int ALREADYRUNNING = 29;
	private static int ICEINACTIVE = 30;
	private static int NOCONFIG = 31;
	private static int NOTENABLED = 32;
	private static int STOPPED = 33;
	private static int INTEGRATING = 34;
	private static int READING = 35;
	private static int READY2 = 36;
	private static int ACQUIRING = 37;
	private static int IN_USE = 38;
	private static int DEMO = 39;
	private static int ERROR9 = 40;
	private static int ERROR10 = 41;
	private static int RUNCALLBACK = 42;
	private static int DATA_BAD = 43;
	private static int SYMBOL_ERROR = 44;
	private static int NOCONNECT = 45;
	private static int NO_VOLUME = 46;
	/**
	 * INITIALIZED repeats 1, the value of CONNECTED; the run resumes at 47 with ADJUSTING.
	 */
	private static int INITIALIZED = 1;
	private static int ADJUSTING = 47;
	private static int OPENING = 48;
	private static int CLOSING = 49;
	private static int FOCUSING = 50;
	private static int UNFOCUSING = 51;
	private static int INPUTERROR = 52;
	private static int ERROR = 53;
	private static int SUSPENDED = 54;
	private static int LOADING  = 55;
	private static int RESUMED = 56;
	private static int SHUTDOWN  = 57;
	private static int LOADFAULT = 58;
	private static int FAULT = 59;
	private static int RESETTING = 60;
	private static int QUERYING = 61;
	private static int EXEC = 62;
	private static int DONE = 63;
	private static int ERROR1 = 64;
	private static int SYNTAX_ERROR = 65;
	private static int FUNC_SYNTAX= 66;
	private static int PARAM_NEEDED = 67;
	private static int LABEL_DEF = 68;
	private static int LABEL_NEEDED = 69;
	private static int ERROR6 = 70;
	private static int ERROR7 = 71;
	private static int EXECUTING = 72;
	private static int NO_DIR = 73;

	/**
	 * Values 74 through 77 are not assigned, so 78 and 79 stand as a separate block.
	 */
	private static int NOT_IDLE = 78;
	private static int SATURATED = 79;

	/**
	 * Every value from 80 to 90 is taken; 82 to 90 carry only their number as a name.
	 */
	private static int BAD_PASSWORD = 80;
	private static int BAD_USER_NAME = 81;
	private static int STATUS_82 = 82;
	private static int STATUS_83 = 83;
	private static int STATUS_84 = 84;
	private static int STATUS_85 = 85;
	private static int STATUS_86 = 86;
	private static int STATUS_87 = 87;
	private static int STATUS_88 = 88;
	private static int STATUS_89 = 89;
	private static int STATUS_90 = 90;

	/**
	 * Values 91 to 99 are left free, and this block runs from 100 to 105.
	 */
	private static int NOTREGISTERED = 100;
	private static int NOTIFIED = 101;
	private static int CANCELED = 102;
	private static int DO_NORMAL_ACTION = 103;
	private static int DO_UPDATE = 104;
	private static int DO_UPDATE2 = 105;

	/**
	 * 106 and 107 continue straight on from 105 without a gap.
	 */
	private static int EXEC_CONTINUOUS = 106;
	private static int EXEC_ONCE = 107;

	/**
	 * 108 to 117 follow on directly, and the block after the blank line carries the run on to 120.
	 */
	private static int DATANAME_SPECIFIED = 108;
	private static int DATANAME_UNSPECIFIED = 109;
	private static int FINAL_NAME = 110;
	private static int NONSTANDBY_PATH = 111;
	private static int INTEGRATE_ERROR = 112;
	private static int PROT_ERROR = 113;
	private static int BASENAME_PRESENT = 114;
	private static int NO_BASENAME = 115;
	private static int DTNF = 116;
	private static int FR = 117;

	private static int STRING_ERROR2 = 118;
	private static int BUILD_ERROR = 119;
	private static int DATA_EXISTS = 120;

	/**
	 * 121 to 134 close the low range; STATUS_127 to STATUS_134 are named by number only.
	 */
	private static int BEGINNING = 121;
	private static int DO_INIT = 122;
	private static int INITZING = 123;
	private static int INITZED = 124;
	private static int SCANNING = 125;
	private static int TERMINATING = 126;
	private static int STATUS_127 = 127;
	private static int STATUS_128 = 128;
	private static int STATUS_129 = 129;
	private static int STATUS_130 = 130;
	private static int STATUS_131 = 131;
	private static int STATUS_132 = 132;
	private static int STATUS_133 = 133;
	private static int STATUS_134 = 134;

	/**
	 * The next group jumps to 200, leaving 135 to 199 unassigned.
	 */
	private static int DISTRANGE = 200;
	private static int NOSUCHFILM = 201;

	/**
	 * 300 and 301 form a two-value group of their own.
	 */
	private static int REQUEST_ERROR = 300;
	private static int SWERROR = 301;

	/**
	 * 349 to 351 sit apart from the next group, with nothing assigned between 352 and 398.
	 */
	private static int CANNOT_READ_FILE = 349;
	private static int GEN_OK = 350;
	private static int SYNTAX_ERR = 351;

	/**
	 * 399 to 411 are contiguous, one value per name.
	 */
	private static int STATUS_399 = 399;
	private static int ERRORLIMIT = 400;
	private static int STATE_CHANGED = 401;
	private static int RETRY = 402;
	private static int LOGFAIL = 403;
	private static int LOGOK  = 404;
	private static int STARTSCRAPPER = 405;
	private static int SCRDEAD = 406;
	private static int BROADCAST = 407;
	private static int ALL = 408;
	private static int OBEYING = 409;
	private static int OBEYED = 410;
	private static int SCRICE = 411;

	/**
	 * 500 and 501 are the highest codes defined here.
	 */
	private static int TIMED_OUT = 500;
	private static int STOPPING = 501;
}
