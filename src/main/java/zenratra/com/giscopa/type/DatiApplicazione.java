/*
 * Holds everything needed to redraw and resume a game: scores, scope counts, turn flags, the
 * message and score labels, the tag and visibility of each of the 15 card slots, the per-row score
 * texts, both capture piles and the deal order. The whole object goes through Java serialization,
 * so its fields must stay compatible with files already saved.
 */
package zenratra.com.giscopa.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The game state, saved by FileHelper after every move and read back at launch.
 */
public class DatiApplicazione implements Serializable {

	/**
	 * Changing this value, or a field in a way serialization rejects, makes an existing dati.dat
	 * fail to load.
	 */
	private static final long serialVersionUID = 1L;

	public int stato = 0;
	public int ScoreGiocatore = 0;
	public int ScorePC = 0;
	public int carteRimanenti = 0;
	public int NrScopeGiocatore = 0;
	public int NrScopePC = 0;
	public int ultCartaTavoloGioc = -1;

	public boolean GameInCorso = false;
	public boolean ToccaAlGiocatore = false;
	public boolean ultPresaGiovatore = false;

	public String Messaggio = "";
	public String lblPuntiGiocatore = "";
	public String lblPuntiPC = "";

	// slots 0..14 of Main.imgCarte
	public boolean[] visibilitaCarte = new boolean[15];
	public String[] tagCarte = new String[15];

	public String[] lblPuntiGiocatoreRiga = new String[5];
	public String[] lblPuntiPCRiga = new String[5];

	public ArrayList<Integer> carteGiocatore = new ArrayList<Integer>();
	public ArrayList<Integer> cartePC = new ArrayList<Integer>();
	/**
	 * After a new game starts this holds all 40 distinct card ids.
	 */
	public ArrayList<Integer> arEstrazione = new ArrayList<Integer>();

	/**
	 * Filling with "" keeps unset slots and rows from being null, so code that concatenates them,
	 * such as ShowEndStep, never prints "null".
	 */
	public DatiApplicazione() {
		Arrays.fill(tagCarte, "");
		Arrays.fill(lblPuntiGiocatoreRiga, "");
		Arrays.fill(lblPuntiPCRiga, "");
	}
}
