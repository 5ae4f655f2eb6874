/*
 * Exposes JAX-RS endpoints under /service; every endpoint except wsfuncional calls EnvioService
 * and returns its result as JSON. Spring creates one instance per HTTP request, so the class holds
 * no state beyond the injected service. Most path parameters reach the service as raw Strings, and
 * only listaItensKit has the JAX-RS runtime convert them to numbers. Two groups add logic of their
 * own: user identification turns an integer status into a message, and the parameter endpoints
 * encrypt a value before storing it and decrypt it when reading it back.
 */
package rest;

import bean.Consumo;
import bean.ConsumoItens;
import bean.Filial;
import bean.ObjetoRetornoIdentificacao;
import bean.Produto;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import util.CriptografiaUtils;

@Path("/service")
@Component
@Scope("request")
public class WebServiceControl {

	@Autowired
	private EnvioService envioService;
	
	@GET
	@Path("/autorizaCodbarraFunc/{codbarra}")
	@Produces(MediaType.APPLICATION_JSON)
	public ObjetoRetornoIdentificacao autorizaCodbarraFunc(@PathParam("codbarra") String codbarra){
		// The service answers with a status code that the switch maps to a message; 2 is the only
		// success case, so only then is retornarUsuario called as a second lookup, and 0 and 99
		// share the same error text. Any other value leaves both fields null, and a null status
		// throws NullPointerException when the switch unboxes it.
		Integer retorno = this.envioService.autorizarCodBarraFunc(codbarra);
		ObjetoRetornoIdentificacao retornoIdentificacao = new ObjetoRetornoIdentificacao();
		switch(retorno){
			case 0:
				retornoIdentificacao.setIdentificacao(null);
				retornoIdentificacao.setMensagem("ERRO AO IDENTIFICAR USUARIO!");
				break;
			case 1:
				retornoIdentificacao.setIdentificacao(null);
				retornoIdentificacao.setMensagem("CODIGO ERRADO/INEXISTENTE! TENTE NOVAMENTE!");
				break;
			case 2:
				retornoIdentificacao.setIdentificacao(this.envioService.retornarUsuario(codbarra));
				retornoIdentificacao.setMensagem("OK");
				break;
			case 3:
				retornoIdentificacao.setIdentificacao(null);
				retornoIdentificacao.setMensagem("EXISTE MAIS DE UM USUARIO COM O MESMO CODIGO!");
				break;
			case 99:
				retornoIdentificacao.setIdentificacao(null);
				retornoIdentificacao.setMensagem("ERRO AO IDENTIFICAR USUARIO!");
				break;	
		}
		
		return retornoIdentificacao;
	}
	
	@POST
	@Path("/inserirConsumo")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Consumo inserirConsumo(Consumo c){
		return this.envioService.inserirConsumo(c);
	}	
	
	@GET
	@Path("/verificaPossuiKit/{codprod}/{codfilial}")
	@Produces(MediaType.APPLICATION_JSON)
	public String verificaPossuiKit(@PathParam("codprod") String codprod, @PathParam("codfilial") String codfilial){
		// Both codes are passed on as the raw path strings, and the returned String becomes the
		// response body.
		return this.envioService.verificaPossuiKit(codprod, codfilial);
	}
	
	@POST
	@Path("/inserirConsumoItem")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ConsumoItens inserirItemConsumo(ConsumoItens item){
		return this.envioService.inserirItemConsumo(item);
	}
	
	@POST
	@Path("/inserirConsumoItemKit")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ConsumoItens inserirItemConsumoKit(ConsumoItens item){
		// Same payload type as inserirConsumoItem, but routed to the kit variant of the service
		// insert.
		return this.envioService.inserirItemConsumoKit(item);
	}
	
	@POST
	@Path("/atualizarConsumoItens")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String atualizarConsumoItens(ConsumoItens itens){
		return this.envioService.atualizarConsumoItens(itens);
	}
	
	@POST
	@Path("/removerItemKit")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String removerItemKit(ConsumoItens itens){
		return this.envioService.removerItemKit(itens);
	}
	
	@GET
	@Path("/filiais/{codfunc}")
	@Produces(MediaType.APPLICATION_JSON)
	public List<Filial> retornarFiliais(@PathParam("codfunc") String codfunc){
		return this.envioService.retornarFiliais(codfunc);
	}
	
	@GET
	@Path("/produtosCodigo/{codbarra}/{codprod}/{codfilial}")
	@Produces(MediaType.APPLICATION_JSON)
	public List<Produto> produtosPorCodigo(@PathParam("codbarra") String codbarra, 
										   @PathParam("codprod") String codprod,
										   @PathParam("codfilial") String codfilial){
		// The path template requires all three segments, so a client must send a value for each
		// even when searching by only one code.
		return this.envioService.listaProdutosCodigo(codbarra, codprod, codfilial);
	}
	
	@GET
	@Path("/produtosCodigoKit/{codbarra}/{codprod}/{codfilial}")
	@Produces(MediaType.APPLICATION_JSON)
	public List<Produto> produtosPorCodigoKit(@PathParam("codbarra") String codbarra, 
											  @PathParam("codprod") String codprod,
											  @PathParam("codfilial") String codfilial){
		return this.envioService.listaProdutosCodigoKit(codbarra, codprod, codfilial);
	}
	
	@GET
	@Path("/produtosDescricao/{descricao}/{codfilial}")
	@Produces(MediaType.APPLICATION_JSON)
	public List<Produto> produtosPorDescricao(@PathParam("descricao") String descricao, 
											  @PathParam("codfilial") String codfilial){
		return this.envioService.listaProdutoDescricao(descricao, codfilial);
	}
	
	@GET
	@Path("/produtosDescricaoKit/{descricao}/{codfilial}")
	@Produces(MediaType.APPLICATION_JSON)
	public List<Produto> produtosPorDescricaoKit(@PathParam("descricao") String descricao, 
												 @PathParam("codfilial") String codfilial){
		return this.envioService.listaProdutoDescricaoKit(descricao, codfilial);
	}
	
	@GET
	@Path("/listaItensKit/{codprodkit}/{codconsumo}/{seqkit}")
	@Produces(MediaType.APPLICATION_JSON)
	public List<ConsumoItens> listaItensKit(@PathParam("codprodkit") Long codprodkit, 
											@PathParam("codconsumo") Long codconsumo,
											@PathParam("seqkit") Integer seqkit){
		// Unlike the other lookups, these path values are converted to Long and Integer by the
		// JAX-RS runtime, so a non-numeric segment is rejected before this method runs.
		return this.envioService.listaItensKit(codprodkit, codconsumo, seqkit);
	}
	
	@GET
	@Path("/getconsumos/{codfilial}/{codcartao}/{codfunc}")
	@Produces(MediaType.APPLICATION_JSON)
	public List<Consumo> retornarConsumo(@PathParam("codfilial") String codfilial,
	 									 @PathParam("codcartao") String codcartao,
	 									 @PathParam("codfunc") String codfunc){
		return this.envioService.retornarConsumo(codfilial, codcartao, codfunc);
	}
	
	@GET
	@Path("/wsfuncional")
	@Produces(MediaType.APPLICATION_JSON)
	public String wsFuncional(){
		// Answers without touching EnvioService, so it shows only that the service is deployed and
		// reachable.
		return "OK";
	}
	
	@GET
	@Path("/getparametrogarcom")
	@Produces(MediaType.APPLICATION_JSON)
	public String retornarParametroGarcom(){
		return this.envioService.retornarParametroTrocaGarcom();
	}
	
	@GET
	@Path("/getparametroliberado")
	@Produces(MediaType.APPLICATION_JSON)
	public String retornarParametroLiberado(){
		// The stored value is expected in the encrypted form written by atuaizarParametro. Null or
		// empty yields BLOQUEADO without decrypting; any exception from decrypt yields ERRO, so
		// the reason for the failure is not returned to the caller.
		String parametro = this.envioService.retornarParametroLiberado();
		try {
		if(parametro != null && !parametro.equals("")) {					
				parametro = CriptografiaUtils.decrypt(parametro);
		} else {
			parametro = "BLOQUEADO";
		}
		
		return parametro;
		} catch(Exception e) {
			return "ERRO";
		}
	}
	
	@GET
	@Path("/getcnpj")
	@Produces(MediaType.APPLICATION_JSON)
	public String retornarCnpj() {
		return this.envioService.retornarCnpj();
	}
	
	@GET
	@Path("/atualizarParametro/{parametro}")
	@Produces(MediaType.APPLICATION_JSON)
	public String atuaizarParametro(@PathParam("parametro") String parametro){
		try {
			// The value is encrypted before it reaches the service, and retornarParametroLiberado
			// later decrypts it; if encryption throws, ERRO is returned and the service is never
			// called.
			parametro = CriptografiaUtils.encrypt(parametro);
		} catch(Exception e) {
			return "ERRO";
		}
		return this.envioService.atualizatParametro(parametro);
	}
	
}
