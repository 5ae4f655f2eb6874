/*
 * Response wrapper for autorizaCodbarraFunc: identificacao is non-null only for the success
 * status, and mensagem carries the status text.
 */
package bean;

public class ObjetoRetornoIdentificacao {

	private Identificacao identificacao;
	
	private String mensagem;

	public Identificacao getIdentificacao() {
		return identificacao;
	}

	public void setIdentificacao(Identificacao identificacao) {
		this.identificacao = identificacao;
	}

	public String getMensagem() {
		return mensagem;
	}

	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}
	
}
