/*
 * Plain pair of a codfilial code and its filial text, returned as a list by the filiais endpoint.
 */
package bean;

public class Filial {
	
	private String codfilial;
	
	private String filial;

	public String getCodfilial() {
		return codfilial;
	}

	public void setCodfilial(String codfilial) {
		this.codfilial = codfilial;
	}

	public String getFilial() {
		return filial;
	}

	public void setFilial(String filial) {
		this.filial = filial;
	}

}
