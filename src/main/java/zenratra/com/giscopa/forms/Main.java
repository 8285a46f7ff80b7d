/*
 * Runs a scopa-style card game between the user and the computer. All game and match state lives
 * in a DatiApplicazione object that LeggiDati loads or creates in onCreate and SalvaDati writes
 * back after moves. Each card sits in one of sixteen ImageViews: the view's String tag holds the
 * card id, and its visibility says whether the card is in play; SalvaDati copies the first fifteen
 * into dati so that onStart can redraw them through ImpostaGUI. User moves arrive through the two
 * click handlers, computer moves through timer callbacks into onInterval spread over two-second
 * ticks, and dialog answers through OnYes. Card ids run from 1 to 40: the value is id % 10 with 0
 * read as 10, and ids up to 10 count as money cards.
 */
package zenratra.com.giscopa.forms;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import zenratra.com.giscopa.R;
import zenratra.com.giscopa.contract.IDialogConfirm;
import zenratra.com.giscopa.contract.IHttpRequestHelper;
import zenratra.com.giscopa.contract.ITimeHelper;
import zenratra.com.giscopa.type.DatiApplicazione;
import zenratra.com.giscopa.type.StatGiocata;
import zenratra.com.giscopa.util.DateUtil;
import zenratra.com.giscopa.util.DialogForm;
import zenratra.com.giscopa.util.Enviroment;
import zenratra.com.giscopa.util.FileHelper;
import zenratra.com.giscopa.util.FileSystemHelper;
import zenratra.com.giscopa.util.HttpRequestHelper;
import zenratra.com.giscopa.util.TimerHelper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as its own dialog, HTTP and timer listener, and as the Comparator used to rank the
 * computer's candidate captures.
 */
public class Main
extends Activity
implements IDialogConfirm, IHttpRequestHelper, ITimeHelper, Comparator<StatGiocata>
{
	
    // Services
    private final static String URL_SERVICE_ADV= "http://cardgame.example/GetADV.asp";    
    // Query
	private static final String QRY_ID = "id";                                                           
    
	/**
	 * Name of the file in the app's files directory that keeps the install id across launches;
	 * CreaLeggiInstallID reads it or creates it.
	 */
	private static final String APPINIT_TXT = "appinit.txt";
    
	/**
	 * Timer key: onInterval plays the computer's turn only for this key, and every TimerHelper
	 * built here uses it.
	 */
	private static final int KEY_TIMER = 2;    
	/**
	 * The only request key whose errors webPageResult reports; the ad request uses KEY_ADV, so its
	 * failures show nothing.
	 */
	private static final int KEY_SERVICE = 0;
	/**
	 * Dialog keys handed to DialogForm and matched again in OnYes to tell which dialog the user
	 * answered.
	 */
	private static final String KEY_END_STEP = "endstep";
	private static final String KEY_CANCEL = "cancel";
	private static final String KEY_INFO = "info";
	
	
	/**
	 * Values of dati.stato: INIT before any match, GAME during a hand, END_STEP after a hand is
	 * scored and its dialog is pending, END once a side has won the match.
	 */
	private static final int STATO_END = 3;
	private static final int STATO_END_STEP = 2;
	private static final int STATO_GAME = 1;
	private static final int STATO_INIT = 0;
	
	/**
	 * Period in milliseconds of the timer built in onCreate; StartTimer replaces that timer with a
	 * two-second one for each computer step.
	 */
	private static final int TIMER = 1000;
	private static final String CONDIZIONI = "Condizioni";
	/**
	 * Key of the ad dialog; OnYes takes no action for it.
	 */
	private static final String ADV = "Adv";
	
	
	/**
	 * Persisted game state, assigned in onCreate by LeggiDati and assumed non-null by every later
	 * method; LeggiDati assigns it even when reading fails.
	 */
	DatiApplicazione dati = null;
	
	// controlli
	Button cmdNew = null, cmdInfo = null; 
	TextView lblPunteggioPlayer = null, lblPunteggioPC = null;
	/**
	 * Card views indexed by position and filled in onCreate; the index ranges decide how each card
	 * is treated everywhere else.
	 */
	ImageView[] imgCarte = new ImageView[16];
	TextView lblMessaggio =  null;
	
	// timer/http
	TimerHelper timer = null;
	/**
	 * Key of the ad request made in onStart, matched in webPageResult.
	 */
	private static final int KEY_ADV = 1;
	
	/**
	 * Progress of the computer's move between timer ticks: faseDue is set once a card is chosen,
	 * faseTre once the captured cards are highlighted, ixCarta holds the chosen hand slot, and
	 * selezione holds the ';'-joined view ids to capture. Being static, these are shared by every
	 * instance and outlive the activity, but they are not saved with dati.
	 */
	static boolean onInterval_faseDue = false;
	static boolean onInterval_faseTre = false;
	static int onInterval_ixCarta = -1;
	static String onInterval_selezione;
	static int onInterval_prec = -1;
	
	/**
	 * Both the install id and the saved state must be ready before onStart, which uses each; the
	 * timer built at the end is not started here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_activity);
		
		CreaLeggiInstallID();
		
		LeggiDati();
		
		// recupero interfaccia grafica
		cmdNew = (Button) this.findViewById(R.id.cmdGO);
		cmdInfo = (Button) this.findViewById(R.id.cmdInfo);
		
		this.lblPunteggioPlayer = (TextView) this.findViewById(R.id.lblPunteggioPlayer);
		this.lblPunteggioPC = (TextView) this.findViewById(R.id.lblPunteggioAndroid);
		this.lblMessaggio = (TextView) this.findViewById(R.id.lblMessaggio);
		
		// Indexes 0 to 2 are the computer's hand, shown face down; 3 to 5 are the player's hand; 6
		// to 14 are the nine table slots; 15 is the deck.
		this.imgCarte[0] = (ImageView) this.findViewById(R.id.imgAndroid1);
		this.imgCarte[1] = (ImageView) this.findViewById(R.id.imgAndroid2);
		this.imgCarte[2] = (ImageView) this.findViewById(R.id.imgAndroid3);
		
		this.imgCarte[3] = (ImageView) this.findViewById(R.id.imgPlayer1);
		this.imgCarte[4] = (ImageView) this.findViewById(R.id.imgPlayer2);
		this.imgCarte[5] = (ImageView) this.findViewById(R.id.imgPlayer3);
		
		this.imgCarte[6] = (ImageView) this.findViewById(R.id.imgCarta1);
		this.imgCarte[7] = (ImageView) this.findViewById(R.id.imgCarta2);
		this.imgCarte[8] = (ImageView) this.findViewById(R.id.imgCarta3);
		this.imgCarte[9] = (ImageView) this.findViewById(R.id.imgCarta4);
		this.imgCarte[10] = (ImageView) this.findViewById(R.id.imgCarta5);
		this.imgCarte[11] = (ImageView) this.findViewById(R.id.imgCarta6);
		this.imgCarte[12] = (ImageView) this.findViewById(R.id.imgCarta7);
		this.imgCarte[13] = (ImageView) this.findViewById(R.id.imgCarta8);
		this.imgCarte[14] = (ImageView) this.findViewById(R.id.imgCarta9);
		
		// The deck stays last, so loops that stop at length - 1 cover the hand and table slots but
		// skip it.
		this.imgCarte[15] = (ImageView) this.findViewById(R.id.imgMazzo);
		
		// inizializzo il timer
		this.timer = new TimerHelper(this, KEY_TIMER, TIMER);

	}
	

	/**
	 * Runs on every return to the screen. It requests an ad, redraws from dati, and resumes
	 * whatever the saved state left pending: either the end-of-hand dialog or a computer turn two
	 * seconds later.
	 */
	@Override
	protected void  onStart(){
		super.onStart();
		this.CaricaAdv();
		
		this.ImpostaGUI();
		
		switch(dati.stato){
						
			case STATO_END_STEP:
				// visualizzo i punti del giro
				DialogForm.ShowEndStep(this, KEY_END_STEP, dati, this);
				break;
			case STATO_GAME:
				// A saved computer turn resumes after two seconds; a player turn just waits for
				// taps.
				if(dati.GameInCorso && !dati.ToccaAlGiocatore){
					this.StartTimer(2);
				}	
				break;
		}
	}
	
	/**
	 * Replaces the timer field with a new TimerHelper using sec seconds (sec 2 gives 2000 ms);
	 * onInterval cancels the current timer before calling this again.
	 */
	private void StartTimer(int sec) {
		this.timer = new TimerHelper(this, KEY_TIMER, (sec * 1000));
		this.timer.start();
	}

	/**
	 * Redraws the button, scores, message and cards from dati alone. In every state but INIT it
	 * restores the cards from dati.visibilitaCarte and dati.tagCarte, which SalvaDati refreshes
	 * from the views, so the screen shows the cards as of the last save.
	 */
	private void ImpostaGUI() {
		
		switch(dati.stato){
		
			// A fresh start shows every slot as a card back with an empty tag, and ResetCarte also
			// zeroes the scores.
			case STATO_INIT:
				this.cmdNew.setText(this.getResources().getString(R.string.START));
				ResetCarte();
				
				this.lblMessaggio.setText(dati.Messaggio);
				break;
				
			case STATO_END_STEP:				
			case STATO_GAME:
			case STATO_END:				
				// END_STEP and END share the card redraw with GAME; only the button label differs,
				// offering START once the match is over.
				if(dati.stato != STATO_END){
					this.cmdNew.setText(this.getResources().getString(R.string.ABBANDONA));					
				}
				else
				{
					this.cmdNew.setText(this.getResources().getString(R.string.START));
				}
				this.VisualizzaPunteggio();
				
				// Only as many slots as dati stores are restored; SavingCarteVisibility writes
				// indexes 0 to 14, leaving the deck to the carteRimanenti check below.
				int lx = dati.visibilitaCarte.length;
				for(int x=0; x < lx; x++) {
					if(dati.visibilitaCarte[x]){
						imgCarte[x].setVisibility(View.VISIBLE);
					}
					else
					{
						imgCarte[x].setVisibility(View.INVISIBLE);
					}
					imgCarte[x].setTag(dati.tagCarte[x]);
					String tmp = dati.tagCarte[x];
					int id = 0;
					// An empty tag marks a slot with no card and maps to id 0, the card back.
					if(tmp.length() > 0){
						id =  Integer.valueOf(tmp);
					}
					
					// The computer's hand, indexes 0 to 2, is always drawn as the back so the
					// player cannot see it, while its tag still holds the real id.
					if(x >= 3){
						imgCarte[x].setImageResource(GetImageDaIndice(id));
					}
					else
					{
						imgCarte[x].setImageResource(GetImageDaIndice(0));	
					}
				}
				
				
				// mazzo
				if(dati.carteRimanenti > 0){
					imgCarte[15].setVisibility(View.VISIBLE);
				}
				else
				{
					imgCarte[15].setVisibility(View.INVISIBLE);
				}				
				this.lblMessaggio.setText(dati.Messaggio);
				break;
		}
	}
	
	/**
	 * Copies the view state into dati and writes it; on any failure it shows an error dialog and
	 * returns false. Callers do not check the result, so a failed save surfaces only as that
	 * dialog.
	 */
	public boolean SalvaDati(){		
		
		boolean r = true;
		try {
			this.SavingCarteVisibility();
			FileHelper.salvaDati(this, dati);
		} catch (Exception e) {
			e.printStackTrace();
			r = false;
			DialogForm.ShowError(this, e);
		}
		
		return r;
	}
	
	/**
	 * Handles the GO and info buttons. From INIT or END, GO starts a new match with both scores at
	 * zero and the player moving first; in any other state it asks to abandon and leaves the reset
	 * to OnYes with KEY_CANCEL.
	 */
	public void cmdElabora_OnClick(View oView){
		
		try
		{
			
			if(oView.getId() == R.id.cmdGO){
				
				switch(dati.stato){
				
					case STATO_INIT:
					case STATO_END:
						
						// inizio del gioco
						dati.stato = STATO_GAME;
						dati.ScoreGiocatore = 0;
						dati.ScorePC = 0;
						this.VisualizzaPunteggio();
						
						// Order matters here. MescolaCarte sets carteRimanenti to 40,
						// DistribuisciCarte then takes deck positions 0 to 5, and
						// DistribuisciCarteTavolo takes positions 6 to 9, the same four positions
						// MescolaCarte checked for more than two cards of value 10.
						this.MescolaCarte();
						this.DistribuisciCarte();
						this.DistribuisciCarteTavolo();
						this.SetCursorCarteGiocatore(true);
						dati.GameInCorso = true;
						dati.ToccaAlGiocatore = true;
						dati.Messaggio = "Now you play";
						// Saving before the ImpostaGUI call below is required, because that redraw
						// reads visibility and tags from dati, which only SalvaDati refreshes.
						this.SalvaDati();
						break;
					
					default:
						// vuole abbandonare la partita
						DialogForm.ShowConfirm(this, "Question", "You want to leave?", KEY_CANCEL, this);
						break;
				}
				
				ImpostaGUI();
			}
			else if(oView.getId() == R.id.cmdInfo){
				
				DialogForm.ShowCondizioni(this, KEY_INFO, true, this);
			}
		}
		catch(Exception err)
		{
			DialogForm.ShowError(this, err);
		}
		
	}

	/**
	 * Copies the split parts into a list so that contains can test whether an id appears in a
	 * capture string.
	 */
	private ArrayList<String> GetArrayList(String[] split) {
		ArrayList<String> ret = new ArrayList<String>();
		int lx = split.length;
		for(int x = 0; x < lx; x++){
			ret.add(split[x]);
		}
		return ret;
	}
	/**
	 * State of the player's move across taps. selezione is true while table cards still have to be
	 * picked, idx is the slot of the hand card being played, and carte holds the candidate
	 * captures as ';'-joined view ids, with "(n)" where one card of value n is still to be chosen.
	 */
	static boolean boxonclick_selezione = false;
	static int boxonclick_idx = 0;
	static ArrayList<String> boxonclick_carte = null;
	
	/**
	 * Handles taps on any card, and only while a game is running in GAME state on the player's
	 * turn. A tap on a hand card computes its possible captures. If exactly one fully determined
	 * capture exists it is applied at once; if none exists the card is laid on the table;
	 * otherwise the user taps table cards, each tap narrowing the candidates until one determined
	 * capture is left.
	 */
	public void Box_OnClick(View oView){
		
		if(this.dati.GameInCorso && this.dati.stato == STATO_GAME && this.dati.ToccaAlGiocatore){
			
			try {
				TimeUnit.MICROSECONDS.sleep(200);
			} catch (InterruptedException e) {				
				e.printStackTrace();
			}
			
			// GetIndiceCarta returns 0 for an unknown id, which the next check rejects just like
			// the computer's own cards.
			int ind = this.GetIndiceCarta(oView.getId());
			if(ind < 3 || ind == 15){
				return;
			}
			
			// While a selection is active, a tap on a hand card enters here and returns in the
			// inner branch, so the played card cannot be switched mid-selection.
			if((ind >= 3 && ind < 6) || (boxonclick_selezione && ind >= 6)){
				
				if( ! boxonclick_selezione){
					
					boxonclick_idx = ind;
					// Example: tag "27" gives 7, and tag "30" gives 0, read as 10.
					int v = Integer.valueOf((String)imgCarte[boxonclick_idx].getTag()) % 10;
					if(v == 0){
						v = 10;
					}			
					boxonclick_carte = this.GetIdCarteTavoloCompatibili(v);
					
				}else{
					
					if(ind < 6){
						return;
					}
					
					// Candidates hold view ids, so the tapped table card is matched by its view
					// id, not by its card id.
					String v = String.valueOf(oView.getId());
					ArrayList<String> tmp = new ArrayList<String>();
					int lx = boxonclick_carte.size();
					// With several candidates, only those naming the tapped view's id outright are
					// kept; candidates that cover it only through a "(n)" placeholder are dropped.
					if(lx > 1){
						
						for(int x = 0; x < lx; x++){
							
							ArrayList<String> ar = GetArrayList(boxonclick_carte.get(x).split(";"));
							
							if(ar.contains(v)){
								tmp.add(boxonclick_carte.get(x));
							}
						}
					}
					else{
						
						// A single capture: the first "(n)" whose n equals the tapped card's value is
						// replaced by its view id, unless the tap matched an id before it. The capture
						// is kept only if the tap matched a placeholder or an id already in it.
						ArrayList<String> ar = GetArrayList(boxonclick_carte.get(0).split(";"));
						lx = ar.size();
						// Example: candidate "(2);A" comes from table cards 2, 2 and a 1 with view
						// id A. Tapping one of the 2s, view B, turns it into "B;A". Tapping A
						// keeps "(2);A" unchanged, so the code still waits for a 2.
						int vx = Integer.valueOf((String)oView.getTag()) % 10;
						String vxs = "(" + String.valueOf(vx) + ")";
						boolean ok = false;
						String stmp = "";
						for(int x = 0; x < lx; x++){
							
							if(!ok && ar.get(x).equals(vxs)){
								ok = true;
								ar.set(x, v);
							}
							else if(ar.get(x).equals(v)){
								ok = true;
							}							
							
							if(stmp.length() > 0){
								stmp += ";";
							}
							stmp += ar.get(x);
						}
						
						if(ok){
							tmp.add(stmp);
						}
					}
					
					// The tap matched no candidate, so nothing changes and the selection stays
					// active.
					if(tmp.size() == 0){
						// niente
						return;
					}
					
					// atenzione, può essere 1 e deve eseguire la giocata
					ImageView img = (ImageView)oView; 
					
					// Highlights the tapped table card and narrows the candidates; the size check
					// below then decides whether more taps are needed.
					int c = Integer.valueOf((String)img.getTag());
					img.setImageResource(GetImageDaIndiceSel(c));
					boxonclick_carte = tmp;
				}
				
				if(boxonclick_carte.size() > 1){
					
					this.dati.Messaggio = "Select the cards from the table";
					this.lblMessaggio.setText(dati.Messaggio);
					
					boxonclick_selezione = true;
				}
				else if(boxonclick_carte.size() == 1){
					
					ArrayList<String> ar = GetArrayList(boxonclick_carte.get(0).split(";"));
					int lx = ar.size();
					for(int x = 0; x < lx; x++){
						// A remaining "(n)" means one card is still undecided, even with a single
						// candidate left.
						if(ar.get(x).charAt(0) == '('){
							this.dati.Messaggio = "Select the cards from the table";
							this.lblMessaggio.setText(dati.Messaggio);
							
							boxonclick_selezione = true;
							
							return;
						}
					}
					
					// applico la carta scelta
					boxonclick_selezione = false;
					
					// The played card and every captured table card go to the player's pile and
					// are hidden; the ids in the capture are view ids, mapped back to slots by
					// GetIndiceCarta.
					dati.carteGiocatore.add(Integer.valueOf((String)imgCarte[boxonclick_idx].getTag()));
					imgCarte[boxonclick_idx].setVisibility(View.INVISIBLE);
					
					for(int x = 0; x < lx; x++){
						int i = Integer.valueOf(ar.get(x));
						ImageView c = imgCarte[GetIndiceCarta(i)];
						dati.carteGiocatore.add(Integer.valueOf((String)c.getTag()));
						c.setVisibility(View.INVISIBLE);
					}
					
														
					// Marks the player as last to capture, which FinePartita uses to award the
					// cards left on the table when the hand ends.
					dati.ultPresaGiovatore = true;
					dati.ToccaAlGiocatore = false;
					
					// controllo scopa
					if(this.IsScopa()){
						dati.NrScopeGiocatore++;
						dati.Messaggio = "SCOPA!! Now play Android";
						this.lblMessaggio.setText(dati.Messaggio);
					}
					else{
						dati.Messaggio = "Now play Android";
						this.lblMessaggio.setText(dati.Messaggio);
					}
					
					// Hands the turn to the computer, whose move starts in onInterval two seconds
					// later.
					this.StartTimer(2);
										
				}
				else
				{
					// nessuna presa: la carta va sul tavolo
					this.InserisciCartaSulTavolo(imgCarte[boxonclick_idx]);
					// Remembers the value just laid down, with 10 for ids ending in 0, so
					// AggiornaStatistiche can favour computer captures that take a card of that
					// value; DistribuisciCarte and MescolaCarte reset it to -1.
					dati.ultCartaTavoloGioc = Integer.valueOf((String)imgCarte[boxonclick_idx].getTag()) % 10;
					if(dati.ultCartaTavoloGioc == 0){
						dati.ultCartaTavoloGioc = 10;
					}
					dati.ToccaAlGiocatore = false;
					dati.Messaggio = "Now play Android";
					this.lblMessaggio.setText(dati.Messaggio);
					
					this.StartTimer(2);
				}
				
				// verifica se è finita la partita
				if(this.FinePartita()){
					
					// calcola punteggio
					ContaPunteggio();
				}
				else if(this.CarteFinite()){
					
					// distribuisco
					this.DistribuisciCarte();
				}
									
			}
		}

		// Saves after every tap, including ignored ones, and after any end-of-hand handling above,
		// where empty hands get a new deal unless the deck is empty too.
		this.SalvaDati();
		
	}
	
	/**
	 * Sends the ad request with the install id as the id query parameter; the reply comes back
	 * through webPageResult with KEY_ADV.
	 */
	private void CaricaAdv() {		                
	    // Richiedo la pubblicità
        HttpRequestHelper http_req= new HttpRequestHelper(this, KEY_ADV);
        http_req.execute(URL_SERVICE_ADV + "?" + QRY_ID + "=" + InstallaID);		
	}
	
	/**
	 * Loads the saved state, or creates and saves a fresh INIT state when none exists. It returns
	 * true only when reading or creating succeeded, though onCreate ignores the result.
	 */
	private boolean LeggiDati() {

		boolean ok = false;
		
		try
		{
			Object res = FileHelper.getDati(this);
			
			if(res != null){
				dati = (DatiApplicazione) res;
			}
			else
			{
				dati = new DatiApplicazione();
				dati.stato = STATO_INIT;
				FileHelper.salvaDati(this, dati);
			}
			
			ok = true;
			
		} catch (Exception e) {
			// An unreadable save leaves a new game in STATO_INIT, so the activity can start.
			dati = new DatiApplicazione();
			DialogForm.ShowError(this, e);
			e.printStackTrace();
		}
		
		return ok;
	}	
	
	/**
	 * Install id sent with the ad request; empty until CreaLeggiInstallID sets it.
	 */
	String InstallaID = "";
	
	/**
	 * Reads the install id from appinit.txt in the app's files directory, and builds and writes a
	 * new id when the file does not exist. It returns false after an error dialog if reading fails
	 * for another reason, leaving InstallaID empty, or if the new id cannot be saved.
	 */
	private boolean CreaLeggiInstallID()
	{
		boolean ok = false;

		String FileName = this.getFilesDir().getAbsolutePath();
		FileName = FileSystemHelper.addDirSep(FileName);
		FileName += APPINIT_TXT; 
		int min = 1;
		
		try
		{
			InstallaID = FileHelper.leggiBodyFile(FileName);
			
		} catch (FileNotFoundException e) {
			// file non trovato
			int rnd = (int)Math.floor(Math.random() * (100000000) + min);
			// The random part is floor(r * 100000000 + 1) for r in [0, 1), so it ranges from 1 to
			// 100000000; the new id is the DateUtil value and this number joined by '-'.
			try{
			
				DateUtil d = new DateUtil();
				InstallaID = Integer.toString(d.GetDateISO()) + "-" + Integer.toString(rnd);
				FileHelper.salvaBodyFile(this, FileName, InstallaID);			
				
			}catch(Exception efe){
				DialogForm.ShowError(this, efe);
				efe.printStackTrace();
				return ok;
			}			
			
		} catch (Exception ex) {
			DialogForm.ShowError(this, ex);
			ex.printStackTrace();
			return ok;
		}

		ok = true;
		return ok;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * Only the MnInfo item does anything, yet every selection is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.MnInfo) {
				DialogForm.ShowCondizioni(this, KEY_INFO, true, this);
		}
		return true;
	}

	/**
	 * Receives the positive answer of every dialog shown with this activity as listener, told
	 * apart by key.
	 */
	@Override
	public void OnYes(String key) {
		
		if(key.equals(KEY_INFO)){
			// niente
		}else if(key.equals(ADV)){
			// niente
		}else if(key.equals(KEY_CANCEL)){
						
			// resetto le carte
			dati.stato = STATO_INIT;
			dati.GameInCorso = false;
			// a pending computer turn or card choice of the left game does not carry over
			onInterval_faseDue = false;
			onInterval_faseTre = false;
			boxonclick_selezione = false;
			this.SalvaDati();
			this.ImpostaGUI();
		}
		else if(key.equals(KEY_END_STEP)){
			// inizio nuovo step
							
			if(dati.ScorePC > dati.ScoreGiocatore && dati.ScorePC >= 11){
				// il giocatore perde 
				dati.Messaggio = "You lost..";
				// Match rule: a side wins once it has at least 11 points and strictly more than
				// the other. Example: computer 12 against player 9 ends the match here, while 11
				// to 11 passes neither test and a new hand is dealt.
				dati.stato = STATO_END;
				dati.GameInCorso = false;
				
				this.lblMessaggio.setText(dati.Messaggio);

				cmdNew.setText(this.getResources().getString(R.string.START));
				
			}
			else if(dati.ScoreGiocatore > dati.ScorePC && dati.ScoreGiocatore >= 11){
				// android perde 
				dati.Messaggio = "You won!!";
				dati.stato = STATO_END;
				dati.GameInCorso = false;

				this.lblMessaggio.setText(dati.Messaggio);

				cmdNew.setText(this.getResources().getString(R.string.START));
				
			}
			else
			{			
				// A new hand keeps the match scores; MescolaCarte clears only the captured piles
				// and scopa counts of the finished hand.
				cmdNew.setText(this.getResources().getString(R.string.ABBANDONA));
				dati.stato = STATO_GAME;
				dati.GameInCorso = true;
				this.MescolaCarte();
				this.DistribuisciCarte();
				this.DistribuisciCarteTavolo();
				
				// alterna chi inizia
				dati.ToccaAlGiocatore = (dati.ToccaAlGiocatore) ? false : true;
				
				// ToccaAlGiocatore has just been flipped. Each side plays 18 of the 36 dealt cards
				// in alternation, so after the final play the flag points back at whoever opened
				// the hand. Flipping it therefore gives the first move to the other side.
				if(dati.ToccaAlGiocatore){
					dati.Messaggio = "You play";
				}else{
					dati.Messaggio = "Play pc";					
				}
				this.lblMessaggio.setText(dati.Messaggio);
			}
				
						
			this.SalvaDati();
			
			
			// Only when the computer opens the new hand is its turn started here; otherwise the
			// player's next tap drives the game.
			if(dati.stato == STATO_GAME && dati.GameInCorso && !dati.ToccaAlGiocatore){
				this.StartTimer(2);
			}
			
		}
		
		
	}

	/**
	 * Only errors for KEY_SERVICE are shown. A successful ad reply with non-blank text opens the
	 * ad dialog, and a blank one shows nothing.
	 */
	@Override
	public void webPageResult(int keyReq, boolean err, Exception e, String text) {

		if(err){
			switch(keyReq){				
				case KEY_SERVICE :
					DialogForm.ShowError(this, e);
				break;				
			}
		}
		else
		{
			switch(keyReq){								
					
				case KEY_ADV:
					text = text.trim();
					if(text.length() > 0){
						DialogForm.ShowAdv(this, ADV, text.trim(), this); 
					}					
					break;
				
			}
		}			
	}

	/**
	 * Plays the computer's move in steps, one per timer tick. The first tick picks a hand card and
	 * turns it face up. The second highlights the table cards it will take, and is skipped when it
	 * takes none. The last applies the move and gives the turn back. Progress lives in the static
	 * onInterval_ fields, so each tick resumes where the previous one stopped.
	 */
	@Override
	public void onInterval(int key) {
		
		
		// One list of candidate captures for each of the computer's three hand slots, filled by
		// the first phase.
		ArrayList<ArrayList<String>> carte = new ArrayList<ArrayList<String>>();
		carte.add(new ArrayList<String>());
		carte.add(new ArrayList<String>());
		carte.add(new ArrayList<String>());

		// Any other key, or a tick outside the computer's turn, falls through to the timer
		// handling at the end.
		if(key == KEY_TIMER && this.dati.GameInCorso && !this.dati.ToccaAlGiocatore){
			
			if(onInterval_faseDue == false){
										
				// recupero i valori delle carte sul tavolo
				onInterval_selezione = "";
				ArrayList<String> ca = new ArrayList<String>(); 
				ArrayList<String> arId = new ArrayList<String>();
				// somma is the total value of the table, with 10 for ids ending in 0; a hand card
				// of exactly that value sweeps the whole table.
				int tot = this.GetCarteTavolo(ca, arId);
				int somma = 0;
				int cx;
				for(int x = 0; x < tot; x++){
					somma += Integer.valueOf(ca.get(x));
				}
				
							
				onInterval_ixCarta = -1;
				cx = 0;
				int v;
				int vbmp;
				boolean trovata;					

				// The second pass runs only if the first found no sweeping card, and it recomputes
				// every slot's capture list, including those of non-money cards that the first
				// pass skipped.
				do {
					
					cx++;
					
					// cerca una carta che prenda tutto il tavolo, altrimenti le prese possibili
					if(onInterval_ixCarta == -1){
						
						for(int x = 0; x < 3; x++){
							
							if(imgCarte[x].getVisibility() == View.VISIBLE){
								vbmp = Integer.valueOf((String) imgCarte[x].getTag());
								
								// al primo passaggio solo le carte di denari
								if(vbmp <= 10 || cx == 2){
									
									v = vbmp % 10;
									if(v == 0){
										v = 10;
									}
									// An empty table gives somma 0, which no card value matches,
									// so a sweep needs at least one table card.
									if(somma  == v){
										
										// pesca, qualunque carta del tavolo
										onInterval_ixCarta = x;
										onInterval_selezione = GetIDCarteTavolo();
										break;
									}
									else{
									
										carte.set(x, this.GetIdCarteTavoloCompatibili(v));
									}
								}
							}
							else
							{
								// svuoto l'arraylist della carta usata
								carte.get(x).clear();
							}

						}					
						
					}	
				}
				while(cx < 2);
				
				
				// No sweep was found, so every candidate capture of every hand card becomes a
				// StatGiocata, scored by the cards it would take.
				if(onInterval_ixCarta == -1){
								
					ArrayList<StatGiocata> giocate = new ArrayList<StatGiocata>();					
					
					for(int x = 0; x < 3; x++){
						
						ArrayList<String> pCarte = carte.get(x); 
						int lx = pCarte.size();
						for(int y = 0; y < lx; y++){
						
							// ricarica le carte dal tavolo
							tot = this.GetCarteTavolo(ca, arId);							
							
							StatGiocata d = new StatGiocata();
							d.ixCarta = x;
							// The played card's own properties count too; carteTotali counts it
							// once and then grows by one per captured part.
							int va = Integer.valueOf((String) imgCarte[x].getTag());
							
							// aggiorna le statistiche
							this.AggiornaStatistiche(va, d);							
							
							d.carteTotali++;
							String sc = pCarte.get(y);							
							String[] ar = sc.split(";");
							int lxA = ar.length;
							
							String tmp = "";
							for(int z = 0; z < lxA; z++){
								
								d.carteTotali++;
								
								int id;										
								// A "(n)" placeholder is resolved to an unmarked table card of
								// value n, preferring a money card on the first pass. The chosen
								// card is marked -1 so that a second placeholder of the same value
								// takes a different card. Example: "(2);A" with a money 2 and
								// another 2 on the table resolves to the money 2.
								if(ar[z].charAt(0) == '('){
									
									String v2 = ar[z];
									v2 = v2.replace("(", "");
									v2 = v2.replace(")", "");									
									va = Integer.valueOf(v2);
									
									// associa il valore alla carta in tavola
									trovata = false;
									cx = 0;
									do {
										
				            			cx++;
				            								
										for(int k = 0; k < tot; k++){
											
											if(Integer.valueOf(ca.get(k)) != -1){
		
												id = Integer.valueOf(arId.get(k));
												int ixCa = GetIndiceCarta(id);
												vbmp = Integer.valueOf((String) imgCarte[ixCa].getTag());
												
												v = vbmp % 10;
												
												// v is not adjusted for 0 here, because placeholders
												// only hold values 1 to 9, since no combination part
												// exceeds 9.
												if((vbmp <= 10 || cx == 2) && va == v){
													
													// assegnazione carta
													trovata = true;
													ca.set(k, "-1");
													ar[z] = arId.get(k);
													this.AggiornaStatistiche(vbmp, d);
													
													break;
												}
											}
										}
										
				            		} while(cx < 2 && !trovata);
								}
								else
								{									
									// An explicit id only needs its card scored.
									id = Integer.valueOf(ar[z]);
									int ic = this.GetIndiceCarta(id);
									va = Integer.valueOf((String) imgCarte[ic].getTag());																		
									this.AggiornaStatistiche(va, d);
								}														
								
								if(tmp.length() > 0){
									tmp += ";";
								}
								tmp += ar[z];								
								
							}
												
							d.giocata = tmp;												
							giocate.add(d);
						}

					}
					
					// trovo la giocata più conveniente
					int lxD = giocate.size();
					// Sorting with compare puts the best-ranked capture first.
					if(lxD > 0){
						
						// recupero la migliore
						Collections.sort(giocate, this);					
						onInterval_ixCarta = giocate.get(0).ixCarta;
						onInterval_selezione = giocate.get(0).giocata; 					
					}
					
				}
				
				// Nothing to capture, so a card is discarded onto the table.
				if(onInterval_ixCarta == -1){
					
					ArrayList<String> cc = new ArrayList<String> ();
					for(int x = 0; x < 3; x++){
						if(imgCarte[x].getVisibility() == View.VISIBLE){
							v = Integer.valueOf((String) imgCarte[x].getTag()) % 10;
							if(v == 0){
								v = 10;
							}
							// Values are padded to two digits so the string sort below orders them
							// numerically: "09" sorts before "10", whereas "9" would sort after
							// it.
							String tmp = String.valueOf(v);
							if(tmp.length() < 2){
								tmp = "0" + tmp;
							}
							cc.add(tmp);
						}
					}
					if(cc.size() > 0){
						
						// gioca la prima con valore piu' alto rispetto a somma senza fare una scopa
						v = -1;
						
						// Picks the smallest value that lifts the table total above 10, or the
						// smallest value overall if none does. Example: with a table total of 6
						// and hand values 3, 5 and 9, 3+6=9 fails and 5+6=11 passes, so 5 is
						// played.
						Collections.sort(cc);						
						int lx = cc.size();
						for(int x = 0; x < lx; x++){
							if(Integer.valueOf(cc.get(x)) + somma > 10){
								v = Integer.valueOf(cc.get(x));
								break;
							}
						}
												
						if(v == -1){
							v = Integer.valueOf(cc.get(0));
						}
						
						// al primo passaggio preferisce una carta non di denari
						cx = 0;
	        			do {
	        				
	            			cx++;
							for(int x = 0; x < 3; x++){								
								if(imgCarte[x].getVisibility() == View.VISIBLE){
									vbmp = Integer.valueOf((String) imgCarte[x].getTag());
									if(vbmp > 10 || cx == 2){										
										// Value 10 is matched by ids ending in 0. There is no
										// break, so the last matching slot in a pass is the one
										// chosen.
										if(vbmp %10 == v || vbmp %10 == 0 && v == 10){
											onInterval_ixCarta = x;
										}
									}	
								}								
							}
	        			} while(cx < 2 && onInterval_ixCarta == -1);
										
					}
				}
			
				// With a card chosen, it is shown face up and the next tick moves on to the next
				// phase; with none, the first phase runs again.
				if(onInterval_ixCarta != -1){
										
					int vv = Integer.valueOf((String)imgCarte[onInterval_ixCarta].getTag());
					imgCarte[onInterval_ixCarta].setImageResource(GetImageDaIndice(vv));
					
					onInterval_faseDue = true;					
				}
			}			
			else if(onInterval_faseTre == false && onInterval_selezione.length() > 0){
				
				// evidenzio le carte selezionate
				String[] ar = onInterval_selezione.split(";");				
				// With an empty selection this branch is skipped, and the move is applied on the
				// tick right after the card is revealed.
				int lx = ar.length;
				for(int x = 0; x < lx; x++){
					int i = Integer.valueOf(ar[x]);
					ImageView img = imgCarte[GetIndiceCarta(i)];
					int ca = Integer.valueOf((String)img.getTag());
					img.setImageResource(GetImageDaIndiceSel(ca));
				}
								
				onInterval_faseTre = true;
				
				
			}
			else
			{
				// The phase flags are reset first, so the next computer turn starts again from
				// choosing a card.
				onInterval_faseDue = false;
				onInterval_faseTre = false;
			
				ImageView c = imgCarte[onInterval_ixCarta];
				c.setVisibility(View.INVISIBLE);
									
				// catturo le eventuali altre carte
				if(onInterval_selezione.length() > 0){
					
					// The played card joins the computer's pile only when it captures something;
					// otherwise it is laid on the table below.
					dati.cartePC.add(Integer.valueOf((String)c.getTag()));					
					c.setVisibility(View.INVISIBLE);
					
					String[] ar = onInterval_selezione.split(";");				
					int lx = ar.length;
					for(int x = 0; x < lx; x++){
						int i = Integer.valueOf(ar[x]);
						c = imgCarte[GetIndiceCarta(i)];
						dati.cartePC.add(Integer.valueOf((String)c.getTag()));
						c.setVisibility(View.INVISIBLE);
					}
					
					// The computer now counts as last to capture for FinePartita.
					dati.ultPresaGiovatore = false;
				}
				else{
					InserisciCartaSulTavolo(imgCarte[onInterval_ixCarta]);
				}
				
				
				dati.ToccaAlGiocatore = true;
				
				// Checked before the end-of-hand logic below, which scores the hand when the deck
				// and both hands are empty, or deals again when only the hands are.
				if(this.IsScopa()){
					
					dati.NrScopePC++;
					dati.Messaggio = "SCOPA!! Now it's your turn";
					this.lblMessaggio.setText(dati.Messaggio);
				}
				else
				{
					dati.Messaggio = "Now it's your turn";
					this.lblMessaggio.setText(dati.Messaggio);
				}
				
				// verifica se è finita la partita
				if(this.FinePartita()){
					
					// calcola punteggio
					ContaPunteggio();
				}
				else if(this.CarteFinite()){
					
					// distribuisco
					this.DistribuisciCarte();
				}
							
				// Cleared so that the next computer turn starts with no chosen card.
				onInterval_ixCarta = -1;
				onInterval_selezione = "";
			}
		}
		
		// Every tick cancels the current timer; a new two-second timer follows while it is still
		// the computer's turn, and otherwise the finished move is saved.
		this.timer.cancel();
		
		if(this.dati.GameInCorso && !this.dati.ToccaAlGiocatore){
			this.StartTimer(2);
		}
		else{
			this.SalvaDati();
		}
	}
	/**
	 * Maps a card id from 1 to 40 to its face image and 0 to the card back; any other value leaves
	 * the result at 0.
	 */
	int GetImageDaIndice(int indice) {

		int immagine = 0;
		
		 switch(indice){
			
			 case 0:
		        immagine = R.drawable.c00;
		        break;
			 case 1:
		        immagine = R.drawable.c01;
		        break;
			 case 2:
		        immagine = R.drawable.c02;
		        break;
			 case 3:
		        immagine = R.drawable.c03;
		        break;
			 case 4:
		        immagine = R.drawable.c04;
		        break;
			 case 5:
		        immagine = R.drawable.c05;
		        break;
			 case 6:
		        immagine = R.drawable.c06;
		        break;
			 case 7:
		        immagine = R.drawable.c07;
		        break;
			 case 8:
		        immagine = R.drawable.c08;
		        break;
			 case 9:
		        immagine = R.drawable.c09;
		        break;
			 case 10:
		        immagine = R.drawable.c10;
		        break;
			 case 11:
		        immagine = R.drawable.c11;
		        break;
			 case 12:
		        immagine = R.drawable.c12;
		        break;
			 case 13:
		        immagine = R.drawable.c13;
		        break;
			 case 14:
		        immagine = R.drawable.c14;
		        break;
			 case 15:
		        immagine = R.drawable.c15;
		        break;
			 case 16:
		        immagine = R.drawable.c16;
		        break;
			 case 17:
		        immagine = R.drawable.c17;
		        break;
			 case 18:
		        immagine = R.drawable.c18;
		        break;
			 case 19:
		        immagine = R.drawable.c19;
		        break;

		        
			 case 20:
		        immagine = R.drawable.c20;
		        break;
			 case 21:
		        immagine = R.drawable.c21;
		        break;
			 case 22:
		        immagine = R.drawable.c22;
		        break;
			 case 23:
		        immagine = R.drawable.c23;
		        break;
			 case 24:
		        immagine = R.drawable.c24;
		        break;
			 case 25:
		        immagine = R.drawable.c25;
		        break;
			 case 26:
		        immagine = R.drawable.c26;
		        break;
			 case 27:
		        immagine = R.drawable.c27;
		        break;
			 case 28:
		        immagine = R.drawable.c28;
		        break;
			 case 29:
		        immagine = R.drawable.c29;
		        break;

			 case 30:
		        immagine = R.drawable.c30;
		        break;
			 case 31:
		        immagine = R.drawable.c31;
		        break;
			 case 32:
		        immagine = R.drawable.c32;
		        break;
			 case 33:
		        immagine = R.drawable.c33;
		        break;
			 case 34:
		        immagine = R.drawable.c34;
		        break;
			 case 35:
		        immagine = R.drawable.c35;
		        break;
			 case 36:
		        immagine = R.drawable.c36;
		        break;
			 case 37:
		        immagine = R.drawable.c37;
		        break;
			 case 38:
		        immagine = R.drawable.c38;
		        break;
			 case 39:
		        immagine = R.drawable.c39;
		        break;

			 case 40:
		        immagine = R.drawable.c40;
		        break;
		 }
		return immagine;
	}
	
	/**
	 * Same mapping, but to the highlighted images used for selected cards; 0 still gives the plain
	 * back.
	 */
	int GetImageDaIndiceSel(int indice) {

		int immagine = 0;
		
		 switch(indice){
			
			 case 0:
		        immagine = R.drawable.c00;
		        break;
			 case 1:
		        immagine = R.drawable.s01;
		        break;	 
			 case 2:
		        immagine = R.drawable.s02;
		        break;	
			 case 3:
		        immagine = R.drawable.s03;
		        break;	        
			 case 4:
		        immagine = R.drawable.s04;
		        break;
			 case 5:
		        immagine = R.drawable.s05;
		        break;
			 case 6:
		        immagine = R.drawable.s06;
		        break;
			 case 7:
		        immagine = R.drawable.s07;
		        break;
			 case 8:
		        immagine = R.drawable.s08;
		        break;
			 case 9:
		        immagine = R.drawable.s09;
		        break;
			 case 10:
		        immagine = R.drawable.s10;
		        break;
			 case 11:
		        immagine = R.drawable.s11;
		        break;
			 case 12:
		        immagine = R.drawable.s12;
		        break;
			 case 13:
		        immagine = R.drawable.s13;
		        break;
			 case 14:
		        immagine = R.drawable.s14;
		        break;
			 case 15:
		        immagine = R.drawable.s15;
		        break;
			 case 16:
		        immagine = R.drawable.s16;
		        break;
			 case 17:
		        immagine = R.drawable.s17;
		        break;
			 case 18:
		        immagine = R.drawable.s18;
		        break;
			 case 19:
		        immagine = R.drawable.s19;
		        break;
		        
		        
			 case 20:
		        immagine = R.drawable.s20;
		        break;
			 case 21:
		        immagine = R.drawable.s21;
		        break;
			 case 22:
		        immagine = R.drawable.s22;
		        break;
			 case 23:
		        immagine = R.drawable.s23;
		        break;
			 case 24:
		        immagine = R.drawable.s24;
		        break;
			 case 25:
		        immagine = R.drawable.s25;
		        break;
			 case 26:
		        immagine = R.drawable.s26;
		        break;
			 case 27:
		        immagine = R.drawable.s27;
		        break;
			 case 28:
		        immagine = R.drawable.s28;
		        break;
			 case 29:
		        immagine = R.drawable.s29;
		        break;

			 case 30:
		        immagine = R.drawable.s30;
		        break;
			 case 31:
		        immagine = R.drawable.s31;
		        break;
			 case 32:
		        immagine = R.drawable.s32;
		        break;
			 case 33:
		        immagine = R.drawable.s33;
		        break;
			 case 34:
		        immagine = R.drawable.s34;
		        break;
			 case 35:
		        immagine = R.drawable.s35;
		        break;
			 case 36:
		        immagine = R.drawable.s36;
		        break;
			 case 37:
		        immagine = R.drawable.s37;
		        break;
			 case 38:
		        immagine = R.drawable.s38;
		        break;
			 case 39:
		        immagine = R.drawable.s39;
		        break;

			 case 40:
		        immagine = R.drawable.s40;
		        break;
		 }
		return immagine;
	}


	/**
	 * Ranks two candidate captures for Collections.sort. At each criterion the capture with the
	 * larger count comes first, and the next criterion is used only on a tie; last of all, the one
	 * whose giocata string is not greater comes first. It returns only -1 or 1. Example: with
	 * equal settebello, one seven against none puts the first capture ahead whatever the card
	 * totals.
	 */
	@Override
	public int compare(StatGiocata i, StatGiocata j) {
		
		// ordine: settebello, sette, denari, sei, totale carte, carta del giocatore
		int i1 = 1;
		// Each else-if holds only on a tie, since the case where i is greater was handled just
		// before it.
		if(i.carteSetteBello > j.carteSetteBello){
			i1 = -1;
		}
		else if(j.carteSetteBello <= i.carteSetteBello){
			if(i.carteSette > j.carteSette){
				i1 = -1;
			}
			else if(j.carteSette <= i.carteSette){
				if(i.carteDenaro > j.carteDenaro){
					i1 = -1;
				}
				else if(j.carteDenaro <= i.carteDenaro){				
					if(i.carteSei > j.carteSei){
						i1 = -1;
					}
					else if(j.carteSei <= i.carteSei){			
						if(i.carteTotali > j.carteTotali){
							i1 = -1;
						}
						else if(j.carteTotali <= i.carteTotali){			
							if(i.carteGiocatore > j.carteGiocatore){
								i1 = -1;
							}
							else if(j.carteGiocatore <= i.carteGiocatore){
								if(j.giocata.compareTo(i.giocata) >= 0){
									i1 = -1;	
								}
							}
						}
					}
				}
			}
		}
    	
    	return i1;
	}

	/**
	 * Adds one card, given by id, to a capture's counts. Money cards, sixes and sevens are counted
	 * by value; settebello is set for id 7 (the literal 07 is octal but still 7); carteGiocatore
	 * is set when the value equals the last value the player put on the table. Those last two
	 * fields are set to 1, not counted.
	 */
	private void AggiornaStatistiche(int va, StatGiocata d) {
		
		int v = va % 10;
		if(v == 0){
			v = 10;
		}
		if(va == 07){
			d.carteSetteBello = 1;
		}
		if(va <= 10){
			d.carteDenaro++;
		}
		if(v == 6){
			d.carteSei++;
		}
		if(v == 7){
			d.carteSette++;
		}						
		// ultCartaTavoloGioc is -1 when unset, which matches no card value.
		if(v == dati.ultCartaTavoloGioc){
			d.carteGiocatore = 1;
		}
	}


	/**
	 * Copies the visibility and tag of slots 0 to 14 into dati and leaves the deck out. A null tag
	 * is stored as "", which ImpostaGUI reads as the card back.
	 */
	private void SavingCarteVisibility() {
		
		int lx = imgCarte.length -1;
		for(int x = 0; x < lx; x++){
			dati.visibilitaCarte[x] = (imgCarte[x].getVisibility() == View.VISIBLE ? true : false);
			if(imgCarte[x].getTag() != null){
				dati.tagCarte[x] = (String)imgCarte[x].getTag();
			}
			else
			{
				dati.tagCarte[x] = "";
			}
		}		
	}


	/**
	 * Lays a hand card on the first hidden table slot from 6 to 14: the slot takes the card's tag
	 * and face image, and the hand view is hidden.
	 */
	private void InserisciCartaSulTavolo(ImageView carta) {

		carta.setVisibility(View.INVISIBLE);
		
		int lx = imgCarte.length -1;
		for(int x = 6; x < lx; x++){
			if(imgCarte[x].getVisibility() == View.INVISIBLE){
				imgCarte[x].setImageResource(GetImageDaIndice(Integer.valueOf((String)carta.getTag())));
				imgCarte[x].setTag(carta.getTag());
				imgCarte[x].setVisibility(View.VISIBLE);
				break;
			}						
		}
	}


	/**
	 * Deals the four opening table cards from deck positions 6 to 9; 40 - carteRimanenti is 6
	 * right after the first six hand cards. It then clears the other five table slots and shows
	 * the deck.
	 */
	private void DistribuisciCarteTavolo() {

		// prendo da mescola le carte in tavola
		int x;
		int id;
		for(x = 6; x < 10; x++){
			
			id = dati.arEstrazione.get(40 - dati.carteRimanenti);
			
			imgCarte[x].setTag(String.valueOf(id));							
			imgCarte[x].setImageResource(GetImageDaIndice(id));								
			imgCarte[x].setVisibility(View.VISIBLE);
			
			dati.carteRimanenti--;
		}
		
		for(x = 10; x < 15; x++){
			
			imgCarte[x].setTag("");							
			imgCarte[x].setImageResource(GetImageDaIndice(0));								
			imgCarte[x].setVisibility(View.INVISIBLE);
		}
		
		
		imgCarte[15].setVisibility(View.VISIBLE);
	}


	/**
	 * Turns all sixteen views, deck included, back into visible card backs with empty tags, and
	 * zeroes the match scores.
	 */
	private void ResetCarte() {
		
		dati.ScoreGiocatore = 0;
		dati.ScorePC = 0;
		this.VisualizzaPunteggio();
		
		for(int  x = 0; x < 16; x++){
						
			imgCarte[x].setTag("");							
			imgCarte[x].setImageResource(GetImageDaIndice(0));								
			imgCarte[x].setVisibility(View.VISIBLE);
		}
		dati.Messaggio = "";

	}


	/**
	 * True when all six hand slots are hidden, meaning both hands are played out.
	 */
	private boolean CarteFinite() {

		boolean ret = true;
		
		for(int x = 0; x < 6; x++){
			if(imgCarte[x].getVisibility() == View.VISIBLE){
				ret = false;
				break;
			}
		}		
		return ret;
	}


	/**
	 * Deals three cards to each hand from the next deck positions; slots 0 to 2 keep the real id
	 * in the tag but show the back. From 30 after the opening deal, carteRimanenti drops to 24,
	 * 18, 12, 6 and 0, and the deck view is hidden on the deal that empties it.
	 */
	private void DistribuisciCarte() {
		
		// esegue la distribuzione delle carte 
		int x;
		int id;
		dati.ultCartaTavoloGioc = -1;
		for(x = 0; x < 6; x++){
			
			id = dati.arEstrazione.get(40 - dati.carteRimanenti);
			
			imgCarte[x].setTag(String.valueOf(id));			
			if(x >= 3){
				imgCarte[x].setImageResource(GetImageDaIndice(id));
			}
			else{
				imgCarte[x].setImageResource(GetImageDaIndice(0));
			}
			imgCarte[x].setVisibility(View.VISIBLE);
			
			dati.carteRimanenti--;
		}
		
		if(dati.carteRimanenti == 0){
			imgCarte[15].setVisibility(View.INVISIBLE);
		}		
	}


	/**
	 * Ends the hand when the deck and both hands are empty, moving each table card to a pile and
	 * hiding it. ultPresaGiovatore starts false in MescolaCarte, so if the player never captured,
	 * the computer gets these cards.
	 */
	private boolean FinePartita() {
		
		boolean ret = (dati.carteRimanenti == 0 && this.CarteFinite() ? true : false);
		
		if(ret){
						
			// le carte rimaste sul tavolo vanno a chi ha fatto l'ultima presa
			dati.Messaggio = "End of step";
			this.lblMessaggio.setText(dati.Messaggio);

			String selezione = this.GetIDCarteTavolo();
			if(selezione.length() > 0){
				
				String[] ar = selezione.split(";");				
				int lx = ar.length;
				for(int x = 0; x < lx; x++){
					int i = Integer.valueOf(ar[x]);
					ImageView c = imgCarte[GetIndiceCarta(i)];
			
					if(! dati.ultPresaGiovatore){
						dati.cartePC.add(Integer.valueOf((String)c.getTag()));
					}						
					else{
						dati.carteGiocatore.add(Integer.valueOf((String)c.getTag()));
					}						
					
					c.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		return ret;
	}



	private void SetCursorCarteGiocatore(boolean stato) {		
		// nessuna azione
	}


	/**
	 * Resets the per-hand piles, scopa counts and last-capture data, then fills arEstrazione with
	 * the ids 1 to 40 in random order. It draws Enviroment.Random(1, 40) until an unused id comes
	 * up, which relies on that call reaching every id.
	 */
	private void MescolaCarte() {
		
		dati.cartePC.clear();
		dati.carteGiocatore.clear();
		dati.NrScopeGiocatore = 0;
		dati.NrScopePC = 0;
		dati.ultPresaGiovatore = false;
		dati.ultCartaTavoloGioc = -1;
		
		dati.arEstrazione.clear();
		for(int x = 0;  x < 40; x++){

			boolean trovato = true;
			
			do 
			{
				trovato = false;
				
				// prendo la carta
				int v = Enviroment.Random(1, 40);
									
				if(dati.arEstrazione.contains(v) == false){
					
					trovato = true;
					dati.arEstrazione.add(v);
				}
				
			} while(trovato == false);
			
		}
		
		// se in tavola escono piu' di due re si rimescola
		int ct1 = dati.arEstrazione.get(6);
		// Positions 6 to 9 are the four cards DistribuisciCarteTavolo will place, and 0 mod 10
		// marks a value of 10. With three or four such cards, the whole shuffle, resets included,
		// is redone recursively on the same list.
		ct1 = ct1 % 10;
		int ct2 = dati.arEstrazione.get(7);
		ct2 = ct2 % 10;
		int ct3 = dati.arEstrazione.get(8);
		ct3 = ct3 % 10;
		int ct4 = dati.arEstrazione.get(9);
		ct4 = ct4 % 10;
		int nRe = 0;
		if(ct1 == 0){
			nRe++;
		}
		if(ct2 == 0){
			nRe++;
		}
		if(ct3 == 0){
			nRe++;
		}
		if(ct4 == 0){
			nRe++;
		}		
		if(nRe > 2){
			this.MescolaCarte();
		}
		
		// Set last, so the outer call also leaves a full deck after a recursive reshuffle.
		dati.carteRimanenti = 40;
		
	}


	/**
	 * Finds the array index of a view id by linear search; it returns 0, the first computer hand
	 * slot, when no view matches.
	 */
	private int GetIndiceCarta(int id) {
		
		int idx = 0;
		
		int lx = imgCarte.length;
		for(int x= 0; x < lx; x++){
			if(imgCarte[x].getId() == id){
				idx = x;
				break;
			}
		}

		return idx;
	}


	/**
	 * A scopa is an empty table after a move, except on the hand's final play, when the deck and
	 * both hands are empty. Example: sweeping the table with the last card of the hand scores no
	 * scopa.
	 */
	private boolean IsScopa() {
		
		boolean ret = false;
		
		ArrayList<String> ca = new ArrayList<String>(); 
		ArrayList<String> arId = new ArrayList<String>();
		
		int lx = this.GetCarteTavolo(ca, arId);

		ret = (lx == 0 && (dati.carteRimanenti != 0 || ! this.CarteFinite()) ? true : false);
		
		return ret;
	}


	/**
	 * Clears and refills both lists, as strings, with the value (1 to 10) and view id of each
	 * visible table slot from 6 to 14, in slot order, and returns the count.
	 */
	private int GetCarteTavolo(ArrayList<String> valori, ArrayList<String> arId) {
				
		valori.clear();
		arId.clear();
		
		int lxTav = imgCarte.length -1;
		int va;
		
		for(int y = 6; y < lxTav; y++){
			if(imgCarte[y].getVisibility() != View.INVISIBLE){
				
				va = Integer.valueOf((String) imgCarte[y].getTag()) % 10;
				if(va == 0){
					va = 10;
				}
				
				valori.add(String.valueOf(va));
				arId.add(String.valueOf(imgCarte[y].getId()));
			}
		}		
		
		return valori.size();
	}
	
	
	/**
	 * Joins the view ids of the visible table cards with ';'; an empty table gives "".
	 */
	private String GetIDCarteTavolo() {
		
		String ret = "";
		
		int lxTav = imgCarte.length -1;
		
		for(int y = 6; y < lxTav; y++){
			if(imgCarte[y].getVisibility() != View.INVISIBLE){
				if(ret.length() > 0){
					ret += ";";
				}
				ret += String.valueOf(imgCarte[y].getId());
			}
		}
				
		return ret;
	}

	
	/**
	 * Placeholders in the result are resolved later, by the player's taps in Box_OnClick or by
	 * onInterval for the computer.
	 */
	ArrayList<String> GetIdCarteTavoloCompatibili(int v){
			
		/*
		 Restituisce le prese possibili con una carta di valore v.
		 Se sul tavolo c'e' una carta dello stesso valore, le prese sono solo quelle dirette.
		 Altrimenti prova tutte le combinazioni di somme che danno v: ogni presa e' una lista
		 di id separati da ';'. Quando piu' carte dello stesso valore sono utilizzabili,
		 al posto dell'id compare il valore tra parentesi, es. "(2)", da scegliere in seguito.
		 */
		
		boolean trovata = false;
		
		ArrayList<String> ret = new ArrayList<String>();
						
		// corrispondeza diretta
		int lxTav = imgCarte.length -1;
		int x;
		int va;
		// A direct match yields one candidate per table card of value v, each a single id.
		for(x = 6; x < lxTav; x++){
			if(imgCarte[x].getVisibility() != View.INVISIBLE){
				va = Integer.valueOf((String) imgCarte[x].getTag()) % 10;
				if(va == 0){
					va = 10;
				}
				if(v == va){
					
					trovata = true;
					ret.add(String.valueOf(imgCarte[x].getId()));
					
				}
			}
		}
		
		// prese per somma di piu' carte
		if(trovata == false){
			
			// Example with table values 2, 2 and 1 and v = 3: "2;1" finds the first 2 with one
			// other 2 still free and no later 2 in the combination, so it yields "(2)" followed by
			// the id of the 1. "1;1;1" fails for lack of 1s, leaving the single candidate
			// "(2);id".
			ArrayList<String> ca = new ArrayList<String>(); 
			ArrayList<String> arId = new ArrayList<String>(); 
			ArrayList<String> comb = GetCombinazioniPossibili(v);
					
			int lx = comb.size();
			// Each combination re-reads the table, so cards marked -1 by one combination are free
			// again for the next.
			for(x = 0; x < lx; x++){
				
				// carichiamo le carte sul tavolo
				int y = this.GetCarteTavolo(ca, arId);
				
				// si tratta della combinazione X
				String[] ar = comb.get(x).split(";");
				
				int lxA = ar.length;
				int lxC = ca.size();
				int z;

				String tmp = "";
				boolean trovato = false;
				int alternative = 0;
				int indCa = 0;
				// controllo la fattibilità della combinazione					
				for(y = 0; y < lxA; y++){
					trovato = false;
					
					for(z = 0; z < lxC; z++){
						
						if(Integer.valueOf(ar[y]) == Integer.valueOf(ca.get(z))){
							
							// The first unused table card of this value is taken, and every
							// further one counts as an alternative.
							if (trovato == false){
								indCa = z;
								trovato = true;
							}
							else
							{
								alternative++;
							}
						}
					}
					
					if(trovato){
						
						// Later parts of this combination with the same value will use some of the
						// alternatives, so the loop subtracts them; any remainder means a real
						// choice between equal cards, written as "(n)".
						if(alternative > 0)
						{
							// contiamo il numero di alternative
							for(int k = y +1; k < lxA; k++){
							
								if(Integer.valueOf(ar[k]) == Integer.valueOf(ca.get(indCa))){
	
									alternative--;
								}
							}
						}
						
						if(tmp.length() > 0){
							tmp += ";";
						}
						
						if(alternative > 0)
						{
							// prendo il valore tra le parentesi
							
							tmp += "(";
							tmp += ca.get(indCa);
							tmp += ")";
							alternative = 0;
						}
						else
						{
							tmp += arId.get(indCa);
						}
						
						
						// la carta viene esclusa dal calcolo	
						ca.set(indCa, "-1");
						
					}
					else
					{
						// A missing value makes the combination impossible; trovato stays false,
						// so it is not added.
						break;
					}
				}
				
				if(trovato){
					ret.add(tmp);
				}
				
			}
			
		}
		
		return ret;
	}
	

	/**
	 * Lists every way to write v as a sum of at least two values from 1 to 9, largest part first,
	 * with no value used more than four times, since each value occurs on four of the forty ids.
	 * Values outside 2 to 10 give an empty list.
	 */
	ArrayList<String> GetCombinazioniPossibili(int v){
		
		ArrayList<String> ar = new ArrayList<String>();
		
		switch(v){
		
			case 2: // (11)
				
				ar.add("1;1");
				break;
						
			case 3: // (21)(111)
				
				ar.add("2;1");
				ar.add("1;1;1");
				break;
				
			case 4: // (31)(22)(211)(1111)
				
				ar.add("3;1");
				ar.add("2;2");
				ar.add("2;1;1");
				ar.add("1;1;1;1");
				break;
				
				
			case 5: // (41)(32)(311)(221)(2111)
				
				ar.add("4;1");
				ar.add("3;2");
				ar.add("3;1;1");
				ar.add("2;2;1");
				ar.add("2;1;1;1");
				break;
				
				
			case 6: // (51)(42)(411)(33)(321)(3111)(222)(2211)(21111)
				
				ar.add("5;1");
				ar.add("4;2");
				ar.add("4;1;1");
				ar.add("3;3");
				ar.add("3;2;1");
				ar.add("3;1;1;1");
				ar.add("2;2;2");
				ar.add("2;2;1;1");
				ar.add("2;1;1;1;1");
				break;
				
			case 7:
				
				ar.add("6;1");
				ar.add("5;2");
				ar.add("5;1;1");
				ar.add("4;3");
				ar.add("4;2;1");
				ar.add("4;1;1;1");
				ar.add("3;3;1");
				ar.add("3;2;2");
				ar.add("3;2;1;1");
				ar.add("3;1;1;1;1");
				ar.add("2;2;2;1");
				ar.add("2;2;1;1;1");
				break;
				
			case 8:
				
				ar.add("7;1");
				ar.add("6;2");
				ar.add("6;1;1");
				ar.add("5;3");
				ar.add("5;2;1");
				ar.add("5;1;1;1");
				ar.add("4;4");
				ar.add("4;3;1");
				ar.add("4;2;2");
				ar.add("4;2;1;1");
				ar.add("4;1;1;1;1");
				ar.add("3;3;2");
				ar.add("3;3;1;1");
				ar.add("3;2;2;1");
				ar.add("3;2;1;1;1");
				ar.add("2;2;2;2");
				ar.add("2;2;2;1;1");
				ar.add("2;2;1;1;1;1");
				break;
				
			case 9:
				
				ar.add("8;1");
				ar.add("7;2");
				ar.add("7;1;1");
				ar.add("6;3");
				ar.add("6;2;1");
				ar.add("6;1;1;1");
				ar.add("5;4");
				ar.add("5;3;1");
				ar.add("5;2;2");
				ar.add("5;2;1;1");
				ar.add("5;1;1;1;1");
				ar.add("4;4;1");
				ar.add("4;3;2");
				ar.add("4;3;1;1");
				ar.add("4;2;2;1");
				ar.add("4;2;1;1;1");
				ar.add("3;3;3");
				ar.add("3;3;2;1");
				ar.add("3;3;1;1;1");
				ar.add("3;2;2;2");
				ar.add("3;2;2;1;1");
				ar.add("3;2;1;1;1;1");
				ar.add("2;2;2;2;1");
				ar.add("2;2;2;1;1;1");				
				break;
				
			case 10:
				
				ar.add("9;1");
				ar.add("8;1;1");
				ar.add("8;2");
				ar.add("7;3");
				ar.add("7;2;1");
				ar.add("7;1;1;1");
				ar.add("6;4");
				ar.add("6;3;1");
				ar.add("6;2;2");
				ar.add("6;2;1;1");
				ar.add("6;1;1;1;1");
				ar.add("5;5");
				ar.add("5;4;1");
				ar.add("5;3;2");
				ar.add("5;3;1;1");
				ar.add("5;2;2;1");
				ar.add("5;2;1;1;1");
				ar.add("4;4;2");
				ar.add("4;4;1;1");
				ar.add("4;3;3");
				ar.add("4;3;2;1");
				ar.add("4;3;1;1;1");
				ar.add("4;2;2;2");
				ar.add("4;2;2;1;1");
				ar.add("4;2;1;1;1;1");
				ar.add("3;3;3;1");
				ar.add("3;3;2;2");
				ar.add("3;3;2;1;1");
				ar.add("3;3;1;1;1;1");
				ar.add("3;2;2;2;1");
				ar.add("3;2;2;1;1;1");
				ar.add("2;2;2;2;1;1");
				ar.add("2;2;2;1;1;1;1");			
				break;
								
		}
		
		return ar;
	}


	/**
	 * Scores the finished hand. Each side gets one point each for primiera (strictly higher total,
	 * so a tie gives it to nobody), more than 20 cards, more than 5 money cards and the
	 * settebello, plus one per scopa. Entries 0 to 4 of each label array hold the details for the
	 * end-of-hand dialog. Example: 22 cards, 6 money cards, the settebello, 2 scopas and a lost
	 * primiera give 5 points.
	 */
	private void ContaPunteggio() {

		int puntiPC = 0;
		int puntiGiocatore = 0;
		
		// The AtomicReference serves as an out parameter for the detail text; it is reused, so
		// each detail is read right after its call.
		AtomicReference<String> refDet = new AtomicReference<String>("");
		int primieraPC = this.ConteggioPrimiera(dati.cartePC, refDet);
		String dettaglioPC = refDet.get();
		
		int primieraGiocatore = this.ConteggioPrimiera(dati.carteGiocatore, refDet);
		String dettaglioGiocatore = refDet.get();
		
		String s;
		if(primieraGiocatore > primieraPC){
			s = "YES";						
		}
		else
		{
			s = "NO";
		}		
		dati.lblPuntiGiocatoreRiga[3] = "Primiera: " + s + " (" + dettaglioGiocatore + ")";
		if(primieraGiocatore > primieraPC){
			puntiGiocatore++;
		}
		if(primieraPC > primieraGiocatore){
			s = "YES";						
		}
		else
		{
			s = "NO";
		}		
		dati.lblPuntiPCRiga[3] = "Primiera: " + s + " ("+ dettaglioPC + ")";
		if(primieraPC > primieraGiocatore){
			puntiPC++;
		}
		

		// android calcolo punteggio 		
		int lx = dati.cartePC.size();
		dati.lblPuntiPCRiga[0] = "Total cards: " + String.valueOf(lx);
		// More than 20 of the 40 cards are needed; at 20 each, nobody scores this point.
		if(lx > 20){
			puntiPC++;
		}
		
		// carte denaro (5)
		int nd = 0;
		boolean settebello = false;
		for(int x = 0; x < lx; x++){
			if(dati.cartePC.get(x) <= 10){
				nd++;
			}
			if(dati.cartePC.get(x) == 7){
				settebello = true;
			}
		}
		dati.lblPuntiPCRiga[1] = "Money cards: " + String.valueOf(nd);
		if(nd > 5){
			puntiPC++;
		}
		
		// settebello
		if(settebello){
			s = "YES";						
		}
		else
		{
			s = "NO";
		}		
		dati.lblPuntiPCRiga[2] = "Settebello: " + s;		
		if(settebello){
			puntiPC++;
		}
		dati.lblPuntiPCRiga[4] = "Total scopes: " + String.valueOf(dati.NrScopePC);		
		puntiPC += dati.NrScopePC;
		dati.lblPuntiPC = "Android" + " - Score " + String.valueOf(puntiPC);
		
		
		// calcolo del punteggio 
		lx = dati.carteGiocatore.size();
		dati.lblPuntiGiocatoreRiga[0] = "Total cards: " + String.valueOf(lx);
		if(lx > 20){
			puntiGiocatore++;
		}
		
		// carte denaro (5)
		nd = 0;
		settebello = false;
		for(int x = 0; x < lx; x++){
			if(dati.carteGiocatore.get(x) <= 10){
				nd++;
			}
			if(dati.carteGiocatore.get(x) == 7){
				settebello = true;
			}
		}
		dati.lblPuntiGiocatoreRiga[1] = "Money cards: " + String.valueOf(nd);
		if(nd > 5){
			puntiGiocatore++;
		}
		
		// settebello
		if(settebello){
			s = "YES";						
		}
		else
		{
			s = "NO";
		}		
		dati.lblPuntiGiocatoreRiga[2] = "Settebello: " + s;
		if(settebello){
			puntiGiocatore++;
		}	
		
		dati.lblPuntiGiocatoreRiga[4] = "Total scopes: " + String.valueOf(dati.NrScopeGiocatore);
		puntiGiocatore += dati.NrScopeGiocatore;
		dati.lblPuntiGiocatore = "Player" + " - Score " + String.valueOf(puntiGiocatore);
		
		// Hand points are added to the match totals, which OnYes then checks against 11.
		dati.ScoreGiocatore += puntiGiocatore;
		dati.ScorePC += puntiPC;
		
		// fine del giro
		dati.stato = STATO_END_STEP;
		
		// Saved with state END_STEP, so a restart reopens the end-of-hand dialog from onStart.
		this.SalvaDati();
		this.VisualizzaPunteggio();	
		
		DialogForm.ShowEndStep(this, KEY_END_STEP, dati, this);				
	}

	
	/**
	 * Computes a primiera total: the best PunteggioCarta score in each block of ten ids (1-10,
	 * 11-20, 21-30, 31-40), summed over the four blocks, with 0 for an empty block. det receives
	 * those four scores, each known score replaced by its card label. Example: best scores 21, 18,
	 * 16 and an empty block give 55 and the detail "7 6 1 0;".
	 */
	int ConteggioPrimiera(ArrayList<Integer> ar, AtomicReference<String> det){
				
		int lx = ar.size();
		
		int[] vMax = { 0, 0, 0, 0 };
		
		int v;
		for(int x = 0; x < lx; x++){
			
			v = ar.get(x);
			
			int va = v %10;
			if(va == 0){
				va = 10;
			}
			
			va = PunteggioCarta(va);
			
			int ind;
			if(v <= 10){
				ind = 0;
			}
			else if(v <= 20){
				ind = 1;
			}
			else if(v <= 30){
				ind = 2;
			}
			else
			{
				ind = 3;
			}
			
			if(va > vMax[ind]){
				vMax[ind] = va;
			}
			
			
		}
		
		String dettaglio = "";
		int ret;
		ret = 0;
		for(int x = 0; x < 4; x++){
			dettaglio += String.valueOf(vMax[x]) + ";";
			ret += vMax[x];
		}
		
		dettaglio = dettaglio.replace("21;", "7 ");
		dettaglio = dettaglio.replace("18;", "6 ");
		dettaglio = dettaglio.replace("16;", "1 ");
		dettaglio = dettaglio.replace("15;", "5 ");
		dettaglio = dettaglio.replace("14;", "4 ");
		dettaglio = dettaglio.replace("13;", "3 ");
		dettaglio = dettaglio.replace("12;", "2 ");
		dettaglio = dettaglio.replace("10;", "F ");		

		det.set(dettaglio);
		
		return ret;
	}
	
	
	/**
	 * Primiera score of a card value: 7 ranks highest, then 6, 1, 5, 4, 3 and 2, and every other
	 * value scores 10.
	 */
	private int PunteggioCarta(int v) {
		
		int ret;
		switch(v){
		
			case 1:
				ret = 16; // 1
				break;
				
			case 2:
				ret = 12; // 2
				break;
				
			case 3:
				ret = 13; // 3
				break;
				
			case 4:
				ret = 14; // 4
				break;
				
			case 5:
				ret = 15; // 5
				break;
				
			case 6:		
				ret = 18; // 6
				break;					
					
			case 7:
				ret = 21; // 7
				break;
				
			default:
				ret = 10; // 8, 9, 10 = F
				break;							
		}
		
		return ret;
	}
	
	
	/**
	 * Shows the match totals, not the points of the current hand.
	 */
	private void VisualizzaPunteggio()
	{
		this.lblPunteggioPC.setText("Android: " + String.valueOf(dati.ScorePC));
		this.lblPunteggioPlayer.setText("Player: " + String.valueOf(dati.ScoreGiocatore));			
	}
}
