/*
 * Runs the service's endpoints over HTTP against the real database. Before every test the script
 * dados.sql is replayed one statement at a time. Each test then calls endpoints through posta or
 * get and checks the response body, or reads rows back with linhas and valor. posta builds a JSON
 * body from default card, branch and waiter values and lets the test override them. envia fails
 * any call whose status is not 200. The base URL comes from the system property servico, and each
 * query opens its own Oracle thin connection built from base.properties.
 */
package rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import bean.Base;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.junit.Before;
import org.junit.Test;

import util.Utils;

/* Os trabalhos de /service pela API HTTP do web app iniciado pelo jetty:start, sobre o banco de base.properties. */
public class WebServiceControlIT {

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	private static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * Read once when the class loads; if base.properties is missing or unreadable, class
	 * initialisation fails and every test errors.
	 */
	private static final Base BASE = Utils.getBase();

	@Before
	public void carregaDados() throws Exception {
		// Runs before each test, so whatever dados.sql sets up is applied again for every test.
		byte[] dados = getClass().getResourceAsStream("/dados.sql").readAllBytes();
		// Splitting on a semicolon followed by a newline needs LF line endings; a final ";\n"
		// leaves no empty piece because split drops trailing empty strings.
		for (String comando : new String(dados, StandardCharsets.UTF_8).split(";\n")) {
			linhas(comando);
		}
	}

	@Test
	public void servicoNoAr() throws Exception {
		assertEquals("OK", get("/wsfuncional"));
	}

	@Test
	public void identificaGarcomPeloCracha() throws Exception {
		// Badge 1002 resolves to waiter 6. The nested object is compared as serialised text, so
		// field order and types (numeric codfunc, text codfilial) are part of what is checked.
		JsonNode retorno = json(get("/autorizaCodbarraFunc/1002"));
		assertEquals("OK", retorno.get("mensagem").asText());
		assertEquals("{\"codfunc\":6,\"nome\":\"BIA\",\"empresa\":\"02-CENTRO\",\"codfilial\":\"02\"}",
				retorno.get("identificacao").toString());
	}

	@Test
	public void crachaRecusado() throws Exception {
		// Refusals still arrive with status 200, because envia asserts it; only mensagem differs.
		// Non-numeric codes such as abc or 1002-1 get the generic error.
		assertEquals("CODIGO ERRADO/INEXISTENTE! TENTE NOVAMENTE!", mensagem("999"));
		assertEquals("EXISTE MAIS DE UM USUARIO COM O MESMO CODIGO!", mensagem("2000"));
		assertEquals("ERRO AO IDENTIFICAR USUARIO!", mensagem("abc"));
		assertEquals("ERRO AO IDENTIFICAR USUARIO!", mensagem("1002-1"));
	}

	@Test
	public void filiaisDoGarcom() throws Exception {
		// Waiter 6 sees only branches 02 and 03, while waiter 5 sees all three, in ascending
		// order.
		assertEquals(List.of("02", "03"), campo(json(get("/filiais/6")), "codfilial"));
		assertEquals(List.of("01", "02", "03"), campo(json(get("/filiais/5")), "codfilial"));
	}

	@Test
	public void produtosPorCodigo() throws Exception {
		// The literal null fills whichever key is unused: first the search is by product code 12,
		// then by barcode 7899. The kit variant returns an empty array for that same barcode.
		assertEquals("[{\"codprod\":12,\"codbarra\":7893,\"descricao\":\"REFRI\",\"embalagem\":\"LATA\","
				+ "\"pvenda\":5.000000,\"unidade\":\"LT\"}]", get("/produtosCodigo/null/12/01"));
		assertEquals(List.of("COMBO"), campo(json(get("/produtosCodigo/7899/null/01")), "descricao"));
		assertEquals("[]", get("/produtosCodigoKit/7899/null/01"));
	}

	@Test
	public void produtosPorDescricao() throws Exception {
		assertEquals(List.of("REFRI"), campo(json(get("/produtosDescricao/RE/01")), "descricao"));
		assertEquals(List.of("COMBO"), campo(json(get("/produtosDescricao/CO/01")), "descricao"));
		assertEquals("[]", get("/produtosDescricaoKit/CO/01"));
	}

	@Test
	public void abreComandaDoCartao() throws Exception {
		// Calling NEXTVAL here uses up one sequence value, so the comanda opened next should get
		// that value plus one; a query returning 7 means CODCONSUMO 8.
		long proximo = Long.parseLong(valor("SELECT CONSUMO_DFSEQ.NEXTVAL FROM DUAL")) + 1;
		// The database clock is read before the call, so the DTMOV BETWEEN check proves the row
		// was stamped during this test.
		String antes = valor("SELECT SYSDATE FROM DUAL");
		assertEquals(proximo, abreComanda());
		assertEquals(List.of("40|N|01|5"), linhas("SELECT NUMCARTAO, CANCELADO, CODFILIAL, CODFUNC FROM CONSUMO"
				+ " WHERE CODCONSUMO = ? AND DTMOV BETWEEN ? AND SYSDATE", proximo, antes));
	}

	@Test
	public void lancaItem() throws Exception {
		long consumo = abreComanda();
		// The first item gets SEQ 1 and the second SEQ 2. posta's defaults put waiter 5 on every
		// row and card 40 on every log entry, each with TIPO L.
		posta("/inserirConsumoItem", "codconsumo", consumo, "codprod", 12, "codbarra", 7893, "qt", 2, "punit", 5);
		JsonNode item = json(posta("/inserirConsumoItem", "codconsumo", consumo, "codprod", 10, "codbarra", 7891,
				"qt", 1, "punit", 2.5));
		assertEquals(2, item.get("seq").asInt());
		assertEquals(List.of("1|7893|2.000|5.000000|N|0|0|5", "2|7891|1.000|2.500000|N|0|0|5"),
				linhas("SELECT SEQ, CODBARRA, QT, PUNIT, EXCLUIDO, CODPRODKIT, SEQKIT, CODFUNC FROM CONSUMOITENS"
						+ " WHERE CODCONSUMO = ? ORDER BY SEQ", consumo));
		assertEquals(List.of("40|5|10|L", "40|5|12|L"),
				linhas("SELECT NUMCARTAO, CODFUNC, CODPROD, TIPO FROM LOGLANCESTCOM ORDER BY CODPROD"));
	}

	@Test
	public void kitLancadoSeExpandeEmComponentes() throws Exception {
		long consumo = abreComanda();
		posta("/inserirConsumoItem", "codconsumo", consumo, "codprod", 12, "codbarra", 7893, "qt", 1, "punit", 5);
		// The kit is ordered with qt 3 but stored as one kit line of quantity 1.
		JsonNode kit = json(posta("/inserirConsumoItem", "codconsumo", consumo, "codprod", 20, "codbarra", 7899,
				"qt", 3, "punit", 0));
		assertEquals(1, kit.get("seqkit").asInt());
		// The kit line's 9.16 equals its components' totals: 1 × 2.50 + 2 × 3.33. Every row of the
		// kit carries SEQKIT 1, and the components carry CODPRODKIT 20.
		assertEquals(List.of("2|7899|1.000|9.160000|0|1", "3|7891|1.000|2.500000|20|1", "4|7892|2.000|3.330000|20|1"),
				linhas("SELECT SEQ, CODBARRA, QT, PUNIT, CODPRODKIT, SEQKIT FROM CONSUMOITENS"
						+ " WHERE CODCONSUMO = ? AND SEQ > 1 ORDER BY SEQ", consumo));
		// With no punit sent, a second kit gets SEQKIT 2 and the next three SEQ values, 5 to 7.
		kit = json(posta("/inserirConsumoItem", "codconsumo", consumo, "codprod", 20, "codbarra", 7899, "qt", 1));
		assertEquals(2, kit.get("seqkit").asInt());
		assertEquals(List.of("5", "6", "7"), linhas("SELECT SEQ FROM CONSUMOITENS WHERE SEQKIT = 2 ORDER BY SEQ"));
	}

	@Test
	public void kitComEmbalagensNaFilial() throws Exception {
		// An empty body means that no component is missing in branch 01.
		assertEquals("", get("/verificaPossuiKit/20/01"));
	}

	@Test
	public void kitSemEmbalagensNaFilial() throws Exception {
		// In branch 03 the component barcodes come back joined by "|". A product that is not a kit
		// gives an empty body.
		assertEquals("7891|7892", get("/verificaPossuiKit/20/03"));
		assertEquals("", get("/verificaPossuiKit/12/03"));
	}

	@Test
	public void listaItensDoKit() throws Exception {
		long consumo = comandaComKit();
		// The path takes kit product 20, this comanda and kit sequence 1.
		JsonNode itens = json(get("/listaItensKit/20/" + consumo + "/1"));
		assertEquals(List.of("AGUA", "SUCO"), campo(itens, "descricao"));
		// SUCO's tot 6.66 is its quantity 2 times 3.33. nomefunc joins the waiter's code and name
		// with "-".
		assertEquals(6.66, itens.get(1).get("tot").asDouble(), 0);
		assertEquals("5-ANA", itens.get(1).get("nomefunc").asText());
	}

	@Test
	public void adicionaItemAoKit() throws Exception {
		long consumo = comandaComKit();
		JsonNode item = json(posta("/inserirConsumoItemKit", "codconsumo", consumo, "codprod", 12, "codbarra", 7893,
				"qt", 1, "punit", 5, "codprodkit", 20, "seqkit", 1));
		// comandaComKit used SEQ 1 to 3, so the added item gets SEQ 4. The kit price rises by its
		// punit: 9.16 + 5 = 14.16.
		assertEquals(4, item.get("seq").asInt());
		assertEquals(List.of("20|1"), linhas("SELECT CODPRODKIT, SEQKIT FROM CONSUMOITENS WHERE SEQ = 4"));
		assertEquals("14.160000", valor("SELECT PUNIT FROM CONSUMOITENS WHERE CODPROD = 20"));
	}

	@Test
	public void removeItemDoKit() throws Exception {
		long consumo = comandaComKit();
		// Removing SUCO's sibling 7891 (SEQ 2, 2.50) marks the row excluded and lowers the kit
		// price from 9.16 to 6.66.
		assertEquals("OK", posta("/removerItemKit", "codconsumo", consumo, "codbarra", 7891, "seq", 2, "seqkit", 1,
				"codprodkit", 20));
		assertEquals("S", valor("SELECT EXCLUIDO FROM CONSUMOITENS WHERE SEQ = 2"));
		assertEquals("6.660000", valor("SELECT PUNIT FROM CONSUMOITENS WHERE CODPROD = 20"));
	}

	@Test
	public void observacaoNoItem() throws Exception {
		long consumo = abreComanda();
		posta("/inserirConsumoItem", "codconsumo", consumo, "codprod", 12, "codbarra", 7893, "qt", 1, "punit", 5);
		assertEquals("OK", posta("/atualizarConsumoItens", "codconsumo", consumo, "codbarra", 7893, "seq", 1,
				"obs", "SEM GELO"));
		// valor takes the first row, so this check relies on this comanda's item being the only
		// row in CONSUMOITENS.
		assertEquals("SEM GELO", valor("SELECT OBS FROM CONSUMOITENS"));
	}

	@Test
	public void comandaAbertaSemComponentesNemItensRemovidos() throws Exception {
		long consumo = comandaComKit();
		posta("/inserirConsumoItem", "codconsumo", consumo, "codprod", 12, "codbarra", 7893, "qt", 1, "punit", 5);
		// SEQKIT and CODPRODKIT 0 remove the standalone item at SEQ 4.
		posta("/removerItemKit", "codconsumo", consumo, "codbarra", 7893, "seq", 4, "seqkit", 0, "codprodkit", 0);
		// The path segments are branch 01, card 40 and waiter 5. The listing leaves out kit
		// components and removed items, so only COMBO remains and the total is the kit's 9.16.
		JsonNode comanda = json(get("/getconsumos/01/40/5")).get(0);
		assertEquals("ANA", comanda.get("nomefunc").asText());
		assertEquals(List.of("COMBO"), campo(comanda.get("listaItens"), "descricao"));
		assertEquals(9.16, comanda.get("total").asDouble(), 0);
	}

	@Test
	public void comandasDeTodasAsFiliaisDoGarcom() throws Exception {
		abreComanda("numcartao", 41);
		// Cards 41, 42 and 43 are opened in branches 01 (the default), 02 and 03.
		abreComanda("numcartao", 42, "codfilial", "02");
		abreComanda("numcartao", 43, "codfilial", "03");
		// With TODAS, each waiter sees only the comandas in branches that /filiais returns for
		// them.
		assertEquals(List.of("42", "43"), campo(json(get("/getconsumos/TODAS/null/6")), "numcartao"));
		assertEquals(List.of("41", "42", "43"), campo(json(get("/getconsumos/TODAS/null/5")), "numcartao"));
	}

	@Test
	public void parametrosDaComanda() throws Exception {
		assertEquals("S", get("/getparametrogarcom"));
		assertEquals("11222333000144", get("/getcnpj"));
	}

	@Test
	public void parametroLiberadoGravadoCifrado() throws Exception {
		assertEquals("OK", get("/atualizarParametro/TEXTO-QUALQUER"));
		// The stored value must differ from the input, proving it was encrypted; reading it back
		// through the endpoint gives the original text.
		assertNotEquals("TEXTO-QUALQUER", valor("SELECT PARAMETROCEFASCOMANDA FROM PARAMETRO"));
		assertEquals("TEXTO-QUALQUER", get("/getparametroliberado"));
	}

	@Test
	public void parametroLiberadoAusenteOuIlegivel() throws Exception {
		// With no stored value the endpoint answers BLOQUEADO. A value that cannot be decrypted
		// gives ERRO.
		assertEquals("BLOQUEADO", get("/getparametroliberado"));
		linhas("UPDATE PARAMETRO SET PARAMETROCEFASCOMANDA = 'sem cifra'");
		assertEquals("ERRO", get("/getparametroliberado"));
	}

	private static String mensagem(String codbarra) throws Exception {
		return json(get("/autorizaCodbarraFunc/" + codbarra)).get("mensagem").asText();
	}

	/**
	 * Assumes that the comanda just created holds the highest CODCONSUMO. Any name/value pairs
	 * passed in override posta's defaults.
	 */
	private static long abreComanda(Object... campos) throws Exception {
		posta("/inserirConsumo", campos);
		return Long.parseLong(valor("SELECT MAX(CODCONSUMO) FROM CONSUMO"));
	}

	/**
	 * The kit alone takes SEQ 1, with its components at 2 and 3. No punit is sent.
	 */
	private static long comandaComKit() throws Exception {
		long consumo = abreComanda();
		posta("/inserirConsumoItem", "codconsumo", consumo, "codprod", 20, "codbarra", 7899, "qt", 1);
		return consumo;
	}

	/* Cartão 40, filial 01 e garçom 5, salvo os campos dados. */
	private static String posta(String caminho, Object... campos) throws Exception {
		// numcartao goes as a number while codfunc goes as the string "5". A later put on the same
		// key replaces the default.
		ObjectNode corpo = JSON.createObjectNode().put("numcartao", 40).put("codfilial", "01").put("codfunc", "5");
		// campos holds name/value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
		// last name.
		for (int i = 0; i < campos.length; i += 2) {
			// putPOJO lets Jackson write each int, long, double or String value in its natural
			// JSON form.
			corpo.putPOJO((String) campos[i], campos[i + 1]);
		}
		return envia(pedido(caminho).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(corpo.toString())));
	}

	private static String get(String caminho) throws Exception {
		return envia(pedido(caminho).GET());
	}

	private static HttpRequest.Builder pedido(String caminho) {
		// servico must hold the base URL with no trailing slash, because every path here starts
		// with "/".
		return HttpRequest.newBuilder(URI.create(System.getProperty("servico") + caminho));
	}

	private static String envia(HttpRequest.Builder pedido) throws Exception {
		HttpResponse<String> resposta = HTTP.send(pedido.build(), HttpResponse.BodyHandlers.ofString());
		// A non-200 status fails the test before the body is read.
		assertEquals(200, resposta.statusCode());
		return resposta.body();
	}

	private static JsonNode json(String texto) throws Exception {
		return JSON.readTree(texto);
	}

	/**
	 * Reads one field from each element in array order; an element without the field throws
	 * NullPointerException.
	 */
	private static List<String> campo(JsonNode lista, String nome) {
		List<String> valores = new ArrayList<>();
		lista.forEach(no -> valores.add(no.get(nome).asText()));
		return valores;
	}

	private static String valor(String sql, Object... parametros) throws Exception {
		// Returns the first row only; an empty result throws IndexOutOfBoundsException.
		return linhas(sql, parametros).get(0);
	}

	/* As linhas do resultado, colunas unidas por "|"; nenhuma para um comando sem resultado. */
	private static List<String> linhas(String sql, Object... parametros) throws Exception {
		// Loading the driver class runs its static initializer, which registers it with
		// DriverManager.
		Class.forName("oracle.jdbc.driver.OracleDriver");
		List<String> linhas = new ArrayList<>();
		// Every call opens a fresh connection on port 1521, using SID plataforma, user base and
		// password senha. Try-with-resources closes the connection and statement, and with them
		// the ResultSet. Auto-commit is on by default, so changes persist for the service to see.
		try (Connection con = DriverManager.getConnection("jdbc:oracle:thin:@" + BASE.getIp() + ":1521:"
				+ BASE.getPlataforma(), BASE.getBase(), BASE.getSenha());
				PreparedStatement stmt = con.prepareStatement(sql)) {
			for (int i = 0; i < parametros.length; i++) {
				// JDBC parameters are 1-based, so element 0 binds to the first "?".
				stmt.setObject(i + 1, parametros[i]);
			}
			// execute returns false for statements other than queries, so those add no rows.
			if (stmt.execute()) {
				ResultSet rs = stmt.getResultSet();
				while (rs.next()) {
					StringJoiner linha = new StringJoiner("|");
					// Values come out in the driver's text form and keep the column scale, as in
					// 2.000 or 5.000000. StringJoiner writes a null column as "null".
					for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
						linha.add(rs.getString(c));
					}
					linhas.add(linha.toString());
				}
			}
		}
		return linhas;
	}
}
