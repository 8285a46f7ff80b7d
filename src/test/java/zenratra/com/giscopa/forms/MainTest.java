/*
 * Drives Main through its views under Robolectric's paused main looper, with time advanced only by
 * idle, so TimerHelper's delayed steps fire exactly when a test lets them. From how the tests
 * place cards, slots 0..2 of imgCarte hold the computer's hand, 3..5 the player's and 6..14 the
 * table, and each tag is a card id; the carte helper sets tags and visibility directly to stage a
 * position before a click. Within a test, a later avvia reads back the dati.dat the earlier
 * activity saved, which the resume and end-of-step tests rely on. Dialogs are inspected through
 * ShadowAlertDialog.
 */
package zenratra.com.giscopa.forms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import zenratra.com.giscopa.R;

/**
 * The jobs of the game, each from Main as Robolectric launches it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void azzeraStatici() {
		// Main keeps the progress of a move in static fields, which outlive one test
		Main.boxonclick_selezione = false;
		Main.onInterval_faseDue = false;
		Main.onInterval_faseTre = false;
		Main.onInterval_ixCarta = -1;
		Main.onInterval_selezione = "";
	}

	/**
	 * setup runs create, start and resume; idle(0) then runs what the launch posted without delay,
	 * so the screen has settled when a test reads it.
	 */
	private static Main avvia() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle(0);
		return main;
	}

	/**
	 * On a fresh launch cmdNew starts a game; in a running game the same click asks to leave
	 * instead.
	 */
	private static Main nuovaPartita() {
		Main main = avvia();
		main.cmdNew.performClick();
		return main;
	}

	/**
	 * idleFor moves the fake clock and runs every task due by then, including postDelayed ones;
	 * idle(0) runs only what is already due.
	 */
	private static void idle(int secondi) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondi));
	}

	/**
	 * Null when no dialog has been shown in this test.
	 */
	private static AlertDialog dialogo() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String testo(AlertDialog dialogo) {
		return shadowOf(dialogo).getMessage().toString();
	}

	/**
	 * The positive button ends in listener.OnYes, and idle(0) runs whatever that posts.
	 */
	private static void conferma(AlertDialog dialogo) {
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	/** Puts the cards (ids, "" for none) in the slots from the given one on. */
	private static void carte(Main main, int da, String... id) {
		for(int x = 0; x < id.length; x++){
			main.imgCarte[da + x].setTag(id[x]);
			main.imgCarte[da + x].setVisibility(id[x].isEmpty() ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/** The player's 9 goes on a table of four 10s: the computer's turn follows. */
	private static void posaNove(Main main) {
		carte(main, 3, "9");
		carte(main, 6, "10", "20", "30", "40");
		main.imgCarte[3].performClick();
	}

	/** The player's 9 goes on the table beside a 17, which the computer's 27 is to take. */
	private static void posaNoveAccantoAlSette(Main main, String... manoPC) {
		carte(main, 0, manoPC);
		carte(main, 3, "9");
		carte(main, 6, "17", "10", "20", "30");
		main.imgCarte[3].performClick();
	}

	/** The player's 4 can take two of the three 2s on the table. */
	private static void quattroSuTreDue(Main main) {
		carte(main, 3, "4");
		carte(main, 6, "2", "12", "22", "");
		main.imgCarte[3].performClick();
	}

	/**
	 * The resource the drawable was created from, so images can be compared with R.drawable
	 * constants.
	 */
	private static int immagine(ImageView img) {
		return shadowOf(img.getDrawable()).getCreatedFromResId();
	}

	private static List<Integer> ids(Integer... id) {
		return Arrays.asList(id);
	}

	/**
	 * Slots 0 to 15 all show before any game. appinit.txt holds today's date, a dash and digits,
	 * and a second launch returns the same value, so the id is made only once.
	 */
	@Test
	public void avvioMostraStartEConservaInstallId() throws Exception {
		Main main = avvia();
		assertEquals("START", main.cmdNew.getText().toString());
		assertEquals(View.VISIBLE, main.cmdInfo.getVisibility());
		for(int x = 0; x < 16; x++){
			assertEquals(View.VISIBLE, main.imgCarte[x].getVisibility());
		}
		File init = new File(main.getFilesDir(), "appinit.txt");
		String id = new String(Files.readAllBytes(init.toPath()));
		assertTrue(id, id.matches(new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-\\d+"));
		assertEquals(id, avvia().InstallaID);
	}

	/**
	 * Slots 0..9 get the ten dealt cards: three per hand and four on the table, so slot 10 stays
	 * hidden. Slot 0 shows c00 while slot 3 shows the image of its own id.
	 */
	@Test
	public void startDistribuisceCarteDistinte() {
		Main main = nuovaPartita();
		HashSet<String> distribuite = new HashSet<String>();
		for(int x = 0; x < 10; x++){
			distribuite.add((String) main.imgCarte[x].getTag());
			assertEquals(View.VISIBLE, main.imgCarte[x].getVisibility());
		}
		assertEquals(10, distribuite.size());
		assertEquals(40, new HashSet<Integer>(main.dati.arEstrazione).size());
		assertEquals(R.drawable.c00, immagine(main.imgCarte[0]));
		assertEquals(main.GetImageDaIndice(Integer.valueOf((String) main.imgCarte[3].getTag())), immagine(main.imgCarte[3]));
		assertEquals(View.VISIBLE, main.imgCarte[15].getVisibility());
		assertEquals(View.INVISIBLE, main.imgCarte[10].getVisibility());
		assertEquals(main.getString(R.string.ABBANDONA), main.cmdNew.getText().toString());
		assertTrue(main.dati.ToccaAlGiocatore);
	}

	/**
	 * The 5 takes the lone 15, clearing the table, which counts as one scopa and hands the turn to
	 * the computer.
	 */
	@Test
	public void giocatorePrendeConScopaOPosaSulTavolo() {
		Main main = nuovaPartita();
		carte(main, 3, "5", "9");
		carte(main, 6, "15", "", "", "");
		main.imgCarte[3].performClick();
		assertEquals(ids(5, 15), main.dati.carteGiocatore);
		assertEquals(View.INVISIBLE, main.imgCarte[6].getVisibility());
		assertEquals(1, main.dati.NrScopeGiocatore);
		assertFalse(main.dati.ToccaAlGiocatore);

		// with no capture the card goes to the first free table slot
		main.timer.cancel();
		main.dati.ToccaAlGiocatore = true;
		main.imgCarte[4].performClick();
		assertEquals("9", main.imgCarte[6].getTag());
		assertEquals(View.VISIBLE, main.imgCarte[6].getVisibility());
		assertEquals(View.INVISIBLE, main.imgCarte[4].getVisibility());
		assertEquals(ids(5, 15), main.dati.carteGiocatore);
	}

	/**
	 * After the 4 is played Main waits for a choice: the first table click does not end the move
	 * and the second completes 2 plus 2, so slot 6's card stays.
	 */
	@Test
	public void presaPerSommaSceltaTraCarteUguali() {
		Main main = nuovaPartita();
		quattroSuTreDue(main);
		assertEquals("Select the cards from the table", main.lblMessaggio.getText().toString());
		main.imgCarte[7].performClick();
		assertTrue(main.dati.ToccaAlGiocatore);
		main.imgCarte[8].performClick();
		assertEquals(ids(4, 12, 22), main.dati.carteGiocatore);
		assertEquals(View.VISIBLE, main.imgCarte[6].getVisibility());
		assertFalse(main.dati.ToccaAlGiocatore);
	}

	/**
	 * Each idle(2) moves one phase: first the computer's 27 shows face up, then the 17 it takes
	 * shows as selected, and last both go to its pile and the turn returns.
	 */
	@Test
	public void computerGiocaInTreFasi() {
		Main main = nuovaPartita();
		posaNoveAccantoAlSette(main, "27", "28", "29");

		idle(2);
		assertEquals(R.drawable.c27, immagine(main.imgCarte[0]));
		idle(2);
		assertEquals(R.drawable.s17, immagine(main.imgCarte[6]));
		assertFalse(main.dati.ToccaAlGiocatore);
		idle(2);
		assertEquals(ids(27, 17), main.dati.cartePC);
		assertEquals(View.INVISIBLE, main.imgCarte[0].getVisibility());
		assertTrue(main.dati.ToccaAlGiocatore);
		assertEquals("Now it's your turn", main.lblMessaggio.getText().toString());
	}

	/** The player's last card of the step takes 11 and leaves 23, which goes to the player too. */
	private static Main ultimaPresa(int scoreGiocatore) {
		Main main = nuovaPartita();
		carte(main, 0, "", "", "", "1", "", "", "11", "23", "", "", "", "", "", "", "");
		// With no cards left to deal, this move ends the step.
		main.dati.carteRimanenti = 0;
		main.dati.ScoreGiocatore = scoreGiocatore;
		main.dati.NrScopeGiocatore = 2;
		main.dati.NrScopePC = 1;
		for(int id = 2; id <= 40; id++){
			if(id != 11 && id != 23){
				(id <= 21 ? main.dati.carteGiocatore : main.dati.cartePC).add(id);
			}
		}
		main.imgCarte[3].performClick();
		return main;
	}

	/**
	 * The expected text is the score dialog as ShowEndStep lays it out; the player's step is worth
	 * 6 and the computer's 1.
	 */
	@Test
	public void fineStepContaPuntiERiparte() {
		Main main = ultimaPresa(0);
		String punti = testo(dialogo());
		assertTrue(punti, punti.startsWith("Player - Score 6\nTotal cards: 22\nMoney cards: 10\nSettebello: YES\n"
			+ "Primiera: YES (7 7 1 0;)\nTotal scopes: 2\n\nAndroid - Score 1\nTotal cards: 18"));
		assertEquals("Player: 6", main.lblPunteggioPlayer.getText().toString());

		// the pending dialog shows again on the next launch
		Main riavviata = avvia();
		assertEquals(punti, testo(dialogo()));
		conferma(dialogo());
		assertEquals(1, riavviata.dati.stato);
		assertEquals("You play", riavviata.lblMessaggio.getText().toString());
		assertEquals(View.VISIBLE, riavviata.imgCarte[9].getVisibility());
		assertEquals(30, riavviata.dati.carteRimanenti);
	}

	/**
	 * A score of 5 plus this step's 6 makes 11, so confirming ends the game instead of dealing
	 * again.
	 */
	@Test
	public void partitaFinitaA11() {
		Main main = ultimaPresa(5);
		conferma(dialogo());
		assertEquals("You won!!", main.lblMessaggio.getText().toString());
		assertEquals("START", main.cmdNew.getText().toString());
	}

	/**
	 * Plays a full game blindly: each player turn clicks the first hand card, then cycles over the
	 * nine table slots, up to 90 clicks, until the move ends. At each end-of-step dialog both
	 * piles must together hold all 40 ids once. The loop stops when stato reaches 3 or after 20000
	 * rounds.
	 */
	@Test
	public void unaPartitaInteraArrivaA11() {
		Main main = nuovaPartita();
		for(int giro = 0; giro < 20000 && main.dati.stato != 3; giro++){
			AlertDialog dialogo = dialogo();
			if(dialogo != null && dialogo.isShowing()){
				ArrayList<Integer> prese = new ArrayList<Integer>(main.dati.cartePC);
				prese.addAll(main.dati.carteGiocatore);
				assertEquals(40, new HashSet<Integer>(prese).size());
				assertEquals(40, prese.size());
				conferma(dialogo);
			}
			else if(main.dati.ToccaAlGiocatore){
				// the first hand card, then table cards in turn until the capture is chosen
				int x = 3;
				while(main.imgCarte[x].getVisibility() != View.VISIBLE){
					x++;
				}
				main.imgCarte[x].performClick();
				for(x = 0; x < 90 && main.dati.ToccaAlGiocatore; x++){
					ImageView tavolo = main.imgCarte[6 + x % 9];
					if(tavolo.getVisibility() == View.VISIBLE){
						tavolo.performClick();
					}
				}
				assertFalse(main.dati.ToccaAlGiocatore);
			}
			idle(2);
		}
		assertTrue(main.dati.Messaggio, Math.max(main.dati.ScoreGiocatore, main.dati.ScorePC) >= 11);
		assertTrue(main.dati.Messaggio, Arrays.asList("You won!!", "You lost..").contains(main.dati.Messaggio));
	}

	/**
	 * The empty tag of slot 0 shows the table was reset; the last click starts the next game.
	 */
	private static void abbandona(Main main) {
		main.cmdNew.performClick();
		conferma(dialogo());
		assertEquals("START", main.cmdNew.getText().toString());
		assertEquals("", main.imgCarte[0].getTag());
		main.cmdNew.performClick();
	}

	/**
	 * No leaves the game running. Yes is then tried with the computer's turn pending and again
	 * mid-choice of table cards; idle(10) gives any leftover timer time to fire before the next
	 * game. In that game the 27 is the third hand card yet is still the one played.
	 */
	@Test
	public void abbandonoChiedeConfermaEAzzera() {
		Main main = nuovaPartita();
		posaNove(main);
		idle(2);

		main.cmdNew.performClick();
		assertEquals("You want to leave?", testo(dialogo()));
		dialogo().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(1, main.dati.stato);

		// Yes while the computer's turn is pending, then while the player chooses table cards
		abbandona(main);
		idle(10);
		quattroSuTreDue(main);
		abbandona(main);

		// the next game plays on from the start
		posaNoveAccantoAlSette(main, "28", "29", "27");
		assertFalse(main.dati.ToccaAlGiocatore);
		idle(6);
		assertEquals(ids(27, 17), main.dati.cartePC);
		assertTrue(main.dati.ToccaAlGiocatore);
	}

	/**
	 * A second dialog is built for the menu item rather than the first one reused.
	 */
	@Test
	public void infoEMenuMostranoLeCondizioni() {
		Main main = avvia();
		String condizioni = main.getString(R.string.condizioni);
		main.cmdInfo.performClick();
		AlertDialog info = dialogo();
		assertEquals(condizioni, testo(info));
		conferma(info);
		assertTrue(shadowOf(main).clickMenuItem(R.id.MnInfo));
		assertNotSame(info, dialogo());
		assertEquals(condizioni, testo(dialogo()));
	}

	/** Launches Main with the stand-in ad service answering the text; returns the id it was asked. */
	private static String annuncio(String testo) throws Exception {
		Process servizio = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"stubs/ServizioAdv.java", "0", testo).start();
		String porta = System.getProperty("http.proxyPort");
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(servizio.getInputStream()));
			System.setProperty("http.proxyPort", out.readLine().substring("port ".length()));
			Main main = avvia();
			long fine = System.currentTimeMillis() + 20000;
			while(!out.ready() && System.currentTimeMillis() < fine){
				Thread.sleep(50);
			}
			assertEquals("id " + main.InstallaID, out.readLine());
			for(int x = 0; x < 20 && dialogo() == null; x++){
				Thread.sleep(50);
				idle(0);
			}
			return main.InstallaID;
		} finally {
			System.setProperty("http.proxyPort", porta);
			servizio.destroy();
		}
	}

	@Test
	public void annuncioMostratoSeNonVuoto() throws Exception {
		annuncio("Cards for sale");
		assertEquals("Cards for sale", testo(dialogo()));
	}

	/**
	 * A blank ad text leaves no dialog at all.
	 */
	@Test
	public void annuncioVuotoNonMostraNulla() throws Exception {
		annuncio(" ");
		assertNull(dialogo());
	}

	/**
	 * Cancelling the timer leaves the computer's turn pending, as if the process had ended there.
	 * The relaunch must restore every slot, the message and the score label, then finish that turn
	 * within 6 s, leaving the computer two hand cards of three.
	 */
	@Test
	public void ripresaDalSalvataggio() {
		Main main = nuovaPartita();
		posaNove(main);
		// the process ends with the computer's turn pending
		main.timer.cancel();

		Main ripresa = avvia();
		for(int x = 0; x < 15; x++){
			assertEquals(main.imgCarte[x].getTag(), ripresa.imgCarte[x].getTag());
			assertEquals(main.imgCarte[x].getVisibility(), ripresa.imgCarte[x].getVisibility());
		}
		assertEquals("Now play Android", ripresa.lblMessaggio.getText().toString());
		assertEquals(main.lblPunteggioPC.getText().toString(), ripresa.lblPunteggioPC.getText().toString());
		idle(6);
		assertTrue(ripresa.dati.ToccaAlGiocatore);
		int inMano = 0;
		for(int x = 0; x < 3; x++){
			inMano += ripresa.imgCarte[x].getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(2, inMano);
	}

	/**
	 * A directory at dati.dat makes the save on START fail, and the error text names that path. A
	 * file of plain text then makes loading fail at launch: an error shows and no game resumes.
	 */
	@Test
	public void salvataggioOLetturaFallitiMostranoErrore() throws Exception {
		Main main = avvia();
		File dati = new File(main.getFilesDir(), "dati.dat");
		assertTrue(dati.delete() && dati.mkdir());
		main.cmdNew.performClick();
		assertTrue(testo(dialogo()), testo(dialogo()).contains(dati.getPath()));

		assertTrue(dati.delete());
		FileOutputStream out = new FileOutputStream(dati);
		out.write("not a game".getBytes());
		out.close();
		Main letta = avvia();
		assertNotNull(testo(dialogo()));
		assertEquals("START", letta.cmdNew.getText().toString());
	}

	/**
	 * 7 and 4 fall among the same ten ids, so only one of them counts; the expected total 65 and
	 * detail text come from Main's own scoring.
	 */
	@Test
	public void primieraSommaLaCartaMiglioreDiOgniSeme() {
		AtomicReference<String> dettaglio = new AtomicReference<String>();
		assertEquals(65, avvia().ConteggioPrimiera(new ArrayList<Integer>(ids(7, 4, 16, 21, 38)), dettaglio));
		assertEquals("7 6 1 F ", dettaglio.get());
	}
}
