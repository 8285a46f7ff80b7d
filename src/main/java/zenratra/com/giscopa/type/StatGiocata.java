package zenratra.com.giscopa.type;

/**
 * What one possible computer play takes, used to rank the plays.
 */
public class StatGiocata {

	public int ixCarta = -1;
	public int carteSetteBello = 0;
	public int carteSette = 0;
	public int carteDenaro = 0;
	public int carteSei = 0;
	public int carteTotali = 0;
	public int carteGiocatore = 0;
	public String giocata = "";
}
