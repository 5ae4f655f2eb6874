/*
 * Plain holder for one product row returned by the code and description searches: product code,
 * barcode, description, package, sale price and unit, each stored unchanged.
 */
package bean;

import java.math.BigDecimal;

public class Produto {
	
	private Long codprod;
	
	private Long codbarra;
	
	private String descricao;
	
	private String embalagem;
	
	/**
	 * BigDecimal keeps the column's scale, so a price of 5 reaches the JSON as 5.000000.
	 */
	private BigDecimal pvenda;
	
	private String unidade;

	public Long getCodprod() {
		return codprod;
	}

	public void setCodprod(Long codprod) {
		this.codprod = codprod;
	}

	public Long getCodbarra() {
		return codbarra;
	}

	public void setCodbarra(Long codbarra) {
		this.codbarra = codbarra;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getEmbalagem() {
		return embalagem;
	}

	public void setEmbalagem(String embalagem) {
		this.embalagem = embalagem;
	}

	public BigDecimal getPvenda() {
		return pvenda;
	}

	public void setPvenda(BigDecimal pvenda) {
		this.pvenda = pvenda;
	}

	public String getUnidade() {
		return unidade;
	}

	public void setUnidade(String unidade) {
		this.unidade = unidade;
	}

}
